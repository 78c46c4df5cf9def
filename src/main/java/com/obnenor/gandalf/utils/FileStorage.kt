/*
 * Keeps one JSON file per instance under the app's cache directory. Construction creates the
 * directory and an empty file, save serializes a value with Gson and overwrites the file, load
 * reads it back into a requested class, and reset deletes it. Load and save lock on the instance,
 * and both log failures instead of throwing.
 */
package com.obnenor.gandalf.utils

import android.content.Context
import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson
import java.io.File

abstract class FileStorage(context: Context, directoryName: String, private val fileName: String) {
    protected val gson = Gson()
    private val directory: File = File(appendPath(context.cacheDir.absolutePath, directoryName))
    private val file: File

    init {
        file = File(directory.path + "/" + fileName)
        if (!directory.exists()) {
            // mkdir creates only the last directory level, so the cache directory itself must
            // already exist.
            directory.mkdir()
        }
        if (!file.exists()) {
            file.createNewFile()
        }
    }

    fun <DataType> load(type: Class<DataType>): DataType? {
        synchronized(this) {
            try {
                if (!file.exists()) {
                    Logger.log("Can't load data from file $fileName. No such file or directory.")
                    // After reset the file is gone, so load returns null until the next save
                    // writes the file again.
                    return null
                }

                val jsonString = file
                    .bufferedReader()
                    .use { reader ->
                        reader.readText()
                    }

                return gson.parseJsonString(jsonString, type)
            } catch (e: Exception) {
                Logger.logError("Failed to load data of type: ${type.canonicalName} from file: $fileName", e)
            }
            return null
        }
    }

    fun <DataType> save(data: DataType?) {
        synchronized(this) {
            try {
                val jsonString = gson.toJson(data)
                file.writeText(jsonString)
            } catch (e: Exception) {
                Logger.logError("Failed to save data to file: $fileName", e)
            }
        }
    }

    fun reset() {
        try {
            file.delete()
        } catch (e: Exception) {
            Logger.logError("Failed to delete file: $fileName", e)
        }
    }
}
