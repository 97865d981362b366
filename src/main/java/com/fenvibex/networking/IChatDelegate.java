/*
 * Callback through which a received chat message arrives, already built as a ChatMessage.
 */
package com.fenvibex.networking;

import com.fenvibex.entity.ChatMessage;

public interface IChatDelegate {
	
	public void OnChatMessageReceive(ChatMessage message );

}
