/*
 * Severity levels, stored by name with each exam log entry.
 */
package com.example.logging

enum class ViolationSeverity { INFO, WARNING, ALERT, CRITICAL }
