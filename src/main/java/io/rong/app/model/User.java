package io.rong.app.model;

import java.io.Serializable;

/**
 * A chat user, the type of the user-info request that RongCloudEvent keeps.
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;
}
