package com.ixtenia.driver.chat;

/**
 * One row of the chat inbox. image_url is the other user's photo URL, or "group_chat" for a
 * conversation with several users. date is the server's "dd/MM/yyyy HH:mm:ss a" text.
 */
public class ModelConversationList {

	private String name, date, image_url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}
}
