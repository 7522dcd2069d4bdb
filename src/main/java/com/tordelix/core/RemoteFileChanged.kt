/*
 * IOException subtype whose fixed message asks for the changed remote file to be chosen again.
 */
package com.tordelix.core

import java.io.IOException

class RemoteFileChanged : IOException("Remote file changed; choose it again")
