/*
 * Stand-in for sea_monster's request type (the HTTP library bundled with the RongCloud IM kit; not
 * to be had here). The app only declares a field of this type and never sends a request through it.
 */
package com.sea_monster.network;

public abstract class AbstractHttpRequest<T> {
}
