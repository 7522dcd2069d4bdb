/*
 * Exception signalling that a download link has expired.
 */
package com.tordelix.core

import java.io.IOException

class DownloadLinkExpired : IOException("Download link expired")
