package com.ixtenia.driver.chat;

/**
 * One chat line. in is true for a received message and false for one the driver sent. type is
 * "text" or "voice"; for a voice message, message is the recording's URL or local path.
 */
public class ChatMessage {

	private String sender, message, type, time, img, date;
	private boolean in;

	public ChatMessage(String sender, String message, String type, String time, boolean in, String img, String date) {
		this.sender = sender;
		this.message = message;
		this.type = type;
		this.time = time;
		this.in = in;
		this.img = img;
		this.date = date;
	}

	public String getSender() {
		return sender;
	}

	public String getMessage() {
		return message;
	}

	public String getType() {
		return type;
	}

	public String getTime() {
		return time;
	}

	public boolean isIn() {
		return in;
	}

	public String getDate() {
		return date;
	}
}
