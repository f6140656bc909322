/*
 * Holds the constant route names that identify each navigation destination, including the in-app
 * browser screens, so every value must stay distinct.
 */
package com.example

/**
 * Centralized route definitions.
 */
object AppRoutes {
    const val ROUTE_SPLASH = "splash"
    const val ROUTE_DASHBOARD = "dashboard"
    const val ROUTE_ABOUT = "about"
    const val ROUTE_GUIDE = "guide"
    const val ROUTE_PRIVACY = "privacy"
    const val ROUTE_RULES = "rules"
    const val ROUTE_LOGS = "logs"

    // In-app browser routes
    const val ROUTE_PREPARATION = "preparation"
    const val ROUTE_EXAM_WEBVIEW = "exam_webview"
    const val ROUTE_BROWSER_AGENT = "browser_agent"
}
