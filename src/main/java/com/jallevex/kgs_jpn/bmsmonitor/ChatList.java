/*
 * A plain ArrayList of ChatItem with no added members.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.util.ArrayList;

public class ChatList extends ArrayList<ChatItem> {

}
