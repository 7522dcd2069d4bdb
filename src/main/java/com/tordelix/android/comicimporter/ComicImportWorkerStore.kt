/*
 * Saves a finished import. It enforces the local library limit unless the import is
 * cloud-authorized, and places the comic at the end of an ordered nest. It then writes the comic
 * and pages and marks the task completed at 100.
 */
package com.tordelix.android.comicimporter

import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.nestComicOrder
import com.tordelix.core.ComicImportException

suspend fun ComicImportWorker.storeComic(authorizedCloudImport: Boolean, comic: Comic, id: String, pages: List<Page>) {
        // The current comic count from dao decides whether the purchase state allows another local
        // import.
        if (!authorizedCloudImport && !graph.purchase.canImportLocally(dao.count())) {
            throw ComicImportException("免费书架最多 5 本")
        }
        val nestId = comic.nestId
        // When the nest already has an explicit order, renumber the siblings and append the new comic at the end
        val imported = if (nestId == null) comic else {
            val siblings = dao.nestSiblings(nestId, id).sortedWith(nestComicOrder)
            if (siblings.any { sibling -> sibling.nestOrder != null }) {
                siblings.forEachIndexed { index, sibling -> dao.order(sibling.id, index.toLong()) }
                // With three sorted siblings, they are renumbered 0, 1, 2 and the new comic gets
                // order 3.
                comic.copy(nestOrder = siblings.size.toLong())
            } else comic
        }
        // The task is marked completed only after both inserts return.
        dao.insertComic(imported); dao.insertPages(pages); dao.taskState(id, "completed", 100)
    }
