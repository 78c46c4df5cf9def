/*
 * Persists one JSON document per subclass in a named file under the app's files directory, using
 * the shared Gson in JsonFacade. Construction first moves any older copy out of the cache
 * directory, then makes sure the folder and an empty file exist. Whole objects go through
 * saveObject and loadObject as one string, while lists are streamed element by element as a JSON
 * array by saveList and loadList. I/O failures are logged and swallowed, so callers get null or an
 * empty list instead of an exception.
 */
package com.talvotix.sdk.utils

import android.content.Context
import androidx.annotation.WorkerThread
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.FileReader
import java.io.OutputStreamWriter

internal abstract class FileStorage(
  private val context: Context,
  private val directoryName: String,
  private val fileName: String
) {
    private val directory by lazy { java.io.File(context.filesDir, directoryName) }
    private val file by lazy { java.io.File(directory, fileName) }

    init {
        // Migration must run before the file is created below; otherwise the file would already
        // exist and the old copy would be skipped.
        migrateFromCacheDir()

        if (!directory.exists()) {
            directory.mkdir()
        }

        if (!file.exists()) {
            file.createNewFile()
        }
    }

    private fun migrateFromCacheDir() {
        val oldFile = java.io.File(context.cacheDir.absolutePath.appendPath(directoryName), fileName)

        if (oldFile.exists() && !file.exists()) {
            oldFile.copyTo(file)
            oldFile.delete()
        }
    }

    @WorkerThread
    fun <T> loadObject(type: Class<T>): T? {
        val str = load()

        return if (str != null) JsonFacade.fromJson(str, type) else null
    }

    @WorkerThread
    fun load(): String? {
        try {
            if (!file.exists()) {
                Logger.log("Can't load data from file $fileName. No such file or directory.")

                return null
            }

            return file.bufferedReader().use(BufferedReader::readText)
        } catch (e: Exception) {
            Logger.logError("Failed to load data from file: $fileName", e)

            return null
        }
    }

    @WorkerThread
    fun <T> loadList(clazz: Class<T>): List<T> {
        try {
            if (!file.exists()) {
                Logger.log("Can't load data from file $fileName. No such file or directory.")

                return listOf<T>()
            }

            // A new storage starts with an empty file from init, which would fail beginArray, so
            // it reads as an empty list.
            if (file.length() == 0L) {
                return listOf<T>()
            }

            val objects = mutableListOf<T>()
            val reader = JsonReader(FileReader(file))

            reader.use {
                it.beginArray()

                while(it.hasNext()) {
                    // One bad element, such as an unknown type label, throws and turns the whole
                    // result into an empty list through the catch below.
                    objects.add(JsonFacade.gson.fromJson<T>(it, clazz))
                }

                it.endArray()
            }

            return objects
        } catch (e: Exception) {
            Logger.logError("Failed to load data from file: $fileName", e)

            return listOf<T>()
        }
    }

    @WorkerThread
    fun <T> saveObject(o: T) {
        try {
            val str = JsonFacade.toJson(o)

            file.writeText(str)
        } catch (e: Exception) {
            Logger.logError("Failed to save data to file: $fileName", e)
        }
    }

    fun <T> saveList(objects: List<T>, typeOf: Class<T>) {
        try {
            // FileOutputStream truncates the file, so each save replaces the earlier content
            // entirely.
            FileOutputStream(file).use { fileOutputStream ->
                OutputStreamWriter(fileOutputStream).use { osw ->
                    JsonWriter(osw).use {
                        it.beginArray()

                        objects.forEach { o ->
                            JsonFacade.gson.toJson(o, typeOf, it)
                        }

                        it.endArray()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.logError("Failed to save data to file: $fileName", e)
        }
    }

    /**
     * After deletion, load returns null and loadList an empty list until a later save writes the
     * file again.
     */
    fun reset() {
        try {
            file.delete()
        } catch (e: Exception) {
            Logger.logError("Failed to delete file: $fileName", e)
        }
    }
}
