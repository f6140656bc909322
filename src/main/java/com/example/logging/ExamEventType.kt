/*
 * Lists the kinds of exam-session events that an ExamLogEntry can record. They cover session start
 * and end, loss and return of app focus and visibility, camera and file-chooser steps, warnings,
 * network changes and errors.
 */
package com.example.logging

enum class ExamEventType {
    EXAM_STARTED,
    EXAM_ENDED,
    APP_BACKGROUND,
    APP_RESUMED,
    APP_FOCUS_LOST,
    APP_FOCUS_RESTORED,
    MULTI_WINDOW_DETECTED,
    CAMERA_PERMISSION_REQUESTED,
    CAMERA_PERMISSION_GRANTED,
    CAMERA_PERMISSION_DENIED,
    CAMERA_ORIGIN_REJECTED,
    CAMERA_RESOURCE_REJECTED,
    CAMERA_CAPTURE_ACTIVITY,
    CAMERA_FLOW_COMPLETED,
    FILE_CHOOSER_OPENED,
    FILE_CHOOSER_COMPLETED,
    WARNING_DISPLAYED,
    NETWORK_DISCONNECTED,
    NETWORK_RECONNECTED,
    WEBVIEW_ERROR,
    EXTENSION_BLOCKED_ACTION
}
