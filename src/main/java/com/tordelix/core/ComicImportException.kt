/*
 * Checked exception carrying a user-facing import error message.
 */
package com.tordelix.core

class ComicImportException(message: String) : Exception(message)
