/*
 * Acts as a function that hands each received URI list to the view model's add.
 */
package com.tordelix.android.ui.sidebar

import android.net.Uri

private class DocumentAdder(
    private val model: FeedbackViewModel,
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) = model.add(uris)
}
