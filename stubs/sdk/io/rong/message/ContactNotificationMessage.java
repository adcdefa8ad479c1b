/*
 * Stand-in for the RongCloud contact (friend request) notification message (the RongCloud SDK is
 * not to be had here). The app only tests for this type.
 */
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class ContactNotificationMessage extends MessageContent {
}
