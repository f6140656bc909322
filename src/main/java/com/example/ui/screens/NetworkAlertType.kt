/*
 * Two kinds of network alert: connectivity lost, or connectivity restored.
 */
package com.example.ui.screens

enum class NetworkAlertType {
    LOST,
    RESTORED,
}
