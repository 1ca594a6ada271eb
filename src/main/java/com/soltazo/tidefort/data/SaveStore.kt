/*
 * Keeps the save record in a StateFlow that is null until the launched load finishes, then
 * replaces it and writes JSON to disk on each update. Every update runs in its own coroutine, waits
 * for the load, then runs under one mutex, so each transform sees the result of the one before.
 */
package com.soltazo.tidefort.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.io.readText
import kotlin.io.writeText

/**
 * JSON file store. Mutations are serialised under a mutex and written
 * through a temp file + rename.
 */
class SaveStore(context: Context, private val scope: CoroutineScope) {

    private val file = File(context.filesDir, "tidefort_save.json")
    /**
     * Keys the class doesn't know are skipped on read, and fields still at their default values
     * are left out of the file.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

    private val _data = MutableStateFlow<SaveData?>(null)
    val data: StateFlow<SaveData?> = _data

    private val lock = Mutex()
    private val loaded: Job

    init {
        loaded = scope.launch {
            _data.value = runCatching {
                if (file.exists()) json.decodeFromString<SaveData>(file.readText())
                else SaveData()
            }.getOrDefault(SaveData())
        }
    }

    /** Single-writer mutation; persists via temp file + rename. */
    fun update(transform: (SaveData) -> SaveData) {
        scope.launch {
            loaded.join()
            lock.withLock {
                val next = transform(_data.value ?: SaveData())
                _data.value = next
                val tmp = File(file.parentFile, "${file.name}.tmp")
                tmp.writeText(json.encodeToString(next))
                // When the rename fails, the existing file is deleted and the rename is tried once
                // more.
                if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
            }
        }
    }
}
