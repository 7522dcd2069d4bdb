/*
 * An import task is finished once its state is completed or failed; null never is.
 */
package com.tordelix.android.clouddrivemanager

import com.tordelix.android.comicmanager.models.ImportTask

internal val ImportTask?.finished get() = this?.state in listOf("completed", "failed")
