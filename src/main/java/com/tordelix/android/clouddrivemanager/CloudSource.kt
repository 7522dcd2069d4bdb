/*
 * Builds a JSON reference to a drive file, for example with sourceType 5 when the PAN123 default
 * is used.
 */
package com.tordelix.android.clouddrivemanager

import org.json.JSONObject

object CloudSource {
    fun encode(driveId: String, fileId: String, driveType: Int = CloudDriveKind.PAN123): String =
        JSONObject().put("sourceType", driveType).put("sourceId", driveId).put("fileId", fileId).toString()
}
