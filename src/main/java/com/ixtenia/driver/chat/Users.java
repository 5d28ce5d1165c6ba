package com.ixtenia.driver.chat;

/**
 * One member of a conversation, as listed by conversation_list.php.
 */
public class Users {

	private String id, name, email;

	public Users(String id, String name, String email) {
		this.id = id;
		this.name = name;
		this.email = email;
	}
}
