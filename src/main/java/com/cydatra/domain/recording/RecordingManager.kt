/*
 * Records microphone audio into timestamped AAC files in an MPEG-4 container, stored in a
 * "Recordings" folder under the app's external files directory, and later lists or deletes those
 * files. The calls share one MediaRecorder, the isRecording flag and the current file.
 * startRecording builds and starts the recorder, and stopRecording stops and releases it and
 * returns the file. release stops any active recording before freeing the recorder. Duration comes
 * from the wall-clock start time and reads zero while idle.
 */
package com.cydatra.domain.recording

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Manages audio recording during video calls
 * Records conversation audio to a file
 */
class RecordingManager(private val context: Context) {
    
    private var mediaRecorder: MediaRecorder? = null
    private var isRecording = false
    
    private var currentRecordingFile: File? = null
    /**
     * Wall-clock milliseconds taken right after start() succeeds; getDuration only reads it while
     * isRecording is true.
     */
    private var startTime: Long = 0L
    
    companion object {
        private const val TAG = "RecordingManager"
    }
    
    /**
     * Start recording audio
     * @return File object of the recording, or null if failed
     */
    @Suppress("DEPRECATION")
    fun startRecording(): File? {
        // Starting again while a recording runs returns null and leaves the running recorder
        // untouched.
        if (isRecording) {
            SentryLogcatAdapter.w(TAG, "Recording already in progress")
            return null
        }
        
        try {
            // Create Recordings directory
            val recordingsDir = File(context.getExternalFilesDir(null), "Recordings")
            if (!recordingsDir.exists()) {
                recordingsDir.mkdirs()
            }
            
            // Create file with timestamp
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val filename = "call_recording_$timestamp.m4a"
            currentRecordingFile = File(recordingsDir, filename)
            
            // Initialize MediaRecorder
            mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            
            mediaRecorder?.apply {
                // MediaRecorder needs the source set before the output format, and the format
                // before the encoder and output file, all before prepare and start; other orders
                // throw IllegalStateException.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // 44.1 kHz at 128000 bits per second gives about 16000 bytes of audio per second.
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(128000)
                setOutputFile(currentRecordingFile?.absolutePath)
                
                try {
                    prepare()
                    start()
                    isRecording = true
                    startTime = System.currentTimeMillis()
                    
                    Log.i(TAG, "Recording started: ${currentRecordingFile?.name}")
                } catch (e: IOException) {
                    SentryLogcatAdapter.e(TAG, "Failed to start recording", e)
                    release()
                    currentRecordingFile = null
                    return null
                }
            }
            
            return currentRecordingFile
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Error starting recording", e)
            mediaRecorder?.release()
            mediaRecorder = null
            currentRecordingFile = null
            return null
        }
    }
    
    /**
     * Stop recording and return the file
     * @return File object of the recording, or null if not recording
     */
    fun stopRecording(): File? {
        if (!isRecording) {
            SentryLogcatAdapter.w(TAG, "No recording in progress")
            return null
        }
        
        try {
            mediaRecorder?.apply {
                // stop() throws a RuntimeException when no valid audio was captured, for example
                // when it is called right after start. The catch below then releases the recorder
                // and returns null.
                stop()
                release()
            }
            mediaRecorder = null
            isRecording = false
            
            // The reference is copied before it is cleared so the caller gets the finished file,
            // which stays on disk.
            val file = currentRecordingFile
            currentRecordingFile = null
            
            Log.i(TAG, "Recording stopped: ${file?.name}, size: ${file?.length()} bytes")
            
            return file
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Error stopping recording", e)
            mediaRecorder?.release()
            mediaRecorder = null
            isRecording = false
            currentRecordingFile = null
            return null
        }
    }
    
    /**
     * Get recording duration in milliseconds
     */
    fun getDuration(): Long {
        return if (isRecording) {
            System.currentTimeMillis() - startTime
        } else {
            0L
        }
    }
    
    /**
     * Get formatted duration string (HH:MM:SS)
     */
    fun getFormattedDuration(): String {
        // For example, 3725000 ms gives 3725 % 60 = 5 seconds, 62 % 60 = 2 minutes and 1 hour, so
        // the result is "01:02:05". Hours are not wrapped.
        val duration = getDuration()
        val seconds = (duration / 1000) % 60
        val minutes = (duration / (1000 * 60)) % 60
        val hours = (duration / (1000 * 60 * 60))
        
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    }
    
    /**
     * Check if currently recording
     */
    fun isRecording(): Boolean = isRecording
    
    /**
     * Release resources
     */
    fun release() {
        // stopRecording already releases and clears the recorder. The release below handles a
        // recorder that is present without an active recording.
        if (isRecording) {
            stopRecording()
        }
        mediaRecorder?.release()
        mediaRecorder = null
    }
    
    /**
     * Get list of all recorded files
     */
    fun getRecordings(): List<File> {
        // Uses the same folder that startRecording writes to. Extensions match case-sensitively,
        // and listFiles returning null falls back to an empty list. Newest files come first.
        val recordingsDir = File(context.getExternalFilesDir(null), "Recordings")
        return if (recordingsDir.exists()) {
            recordingsDir.listFiles()?.filter { 
                it.isFile && (it.extension == "m4a" || it.extension == "mp4" || it.extension == "3gp")
            }?.sortedByDescending { it.lastModified() } ?: emptyList()
        } else {
            emptyList()
        }
    }
    
    /**
     * Delete a recording file
     */
    fun deleteRecording(file: File): Boolean {
        return try {
            // delete returns false for a missing file instead of throwing, and any exception it
            // throws is logged and also reported as false.
            file.delete()
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Failed to delete recording", e)
            false
        }
    }
}
