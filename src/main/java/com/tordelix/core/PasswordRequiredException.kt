/*
 * Signals that a file needs a password or the supplied one failed, with a fixed message.
 */
package com.tordelix.core

class PasswordRequiredException : Exception("文件需要密码或密码不正确")
