/*
 * Declares an empty serializable type that carries only its fixed serialVersionUID.
 */
package com.lanlaren.wisecity.model.parser;

import java.io.Serializable;

public class GBase3CurPageIndex implements Serializable {

    private static final long serialVersionUID = 1717718055439672617L;
	
}
