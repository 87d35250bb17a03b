/*
 * A checked exception whose constructors pass the message, and optionally a cause, straight to
 * Exception.
 */
package com.selrelio.exception;

/**
 * 登录、注册、名册操作失败时抛出；消息原样带着 Smack 给出的文字（XXService 按文字判断原因）。
 */
public class XXException extends Exception {

	private static final long serialVersionUID = 1L;

	public XXException(String message) {
		super(message);
	}

	public XXException(String message, Throwable cause) {
		super(message, cause);
	}
}
