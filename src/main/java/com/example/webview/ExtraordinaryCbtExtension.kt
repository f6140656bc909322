/*
 * Locks down an exam WebView and injects page-side scripts that block copying, popups, printing,
 * shortcuts and downloads, reporting each blocked action to native code through a JavaScript
 * bridge. applyWebViewLockdown configures the view, blocks downloads and registers the bridge
 * under JS_BRIDGE_NAME. injectOnPageFinished then runs the content script on every finished page
 * whose URL passes shouldInjectForUrl. The same URL check is applied again before bridge callbacks
 * reach the caller. The credential scripts share one rule for finding the login fields: the
 * password input, plus the last text-like input that comes before it.
 */
package com.example.webview

import android.net.Uri
import android.webkit.WebView
import com.example.camera.CameraOriginValidator
import com.example.logging.ExamEventType
import com.example.logging.ViolationManager
import com.example.logging.ViolationSeverity
import com.example.session.ExamSessionManager
import org.json.JSONObject

/**
 * Android/WebView equivalent of Extraordinary CBT Chrome extension (ajildcfpfdoipfjkgdhdfkhdmagnjfag).
 * - Forwards browser-level restrictions to violation telemetry.
 * - Injects lightweight content-script helpers into the WebView.
 */
object ExtraordinaryCbtExtension {

    /**
     * Embedded in the content script as window.__extraordinaryCbtExtensionId, so pages can read
     * it.
     */
    const val CHROME_EXTENSION_REF_ID = "ajildcfpfdoipfjkgdhdfkhdmagnjfag"
    /**
     * The bridge is registered under this name, and every generated script looks up
     * window[JS_BRIDGE_NAME], so both sides must use the same value.
     */
    const val JS_BRIDGE_NAME = "AndroidCbtExtension"

    /**
     * Call this before loading the exam URL, because an object added with addJavascriptInterface
     * only becomes visible to pages loaded after it is added. The default callbacks turn
     * credential saving off and ignore login events.
     */
    fun applyWebViewLockdown(
        webView: WebView,
        sessionManager: ExamSessionManager,
        violationManager: ViolationManager,
        shouldSaveLoginCredentials: () -> Boolean = { false },
        onLoginPageDetected: (Boolean) -> Unit = {},
        onCaptureLoginCredentials: (username: String, password: String) -> Unit = { _, _ -> },
    ) {
        webView.isLongClickable = false
        webView.isHapticFeedbackEnabled = false
        // Returning true consumes the long-press, so the view itself starts no selection or
        // context menu.
        webView.setOnLongClickListener { true }

        val settings = webView.settings
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        // Fixing text zoom at 100 percent stops the system font scale from resizing the page text.
        settings.textZoom = 100
        settings.saveFormData = false
        settings.javaScriptCanOpenWindowsAutomatically = false
        // With multiple windows enabled, a new-window request is routed to the WebChromeClient's
        // onCreateWindow instead of replacing the current exam page. Scripts also cannot open
        // windows without a user gesture.
        settings.setSupportMultipleWindows(true)

        // Downloads are never started. Each attempt only shows a banner and records a WARNING
        // event with app state DOWNLOAD_BLOCKED.
        webView.setDownloadListener { url, _, _, _, _ ->
            val host = runCatching { Uri.parse(url).host }.getOrNull() ?: "berkas"
            sessionManager.showBlockedNavigationBanner(
                "Unduhan berkas ($host) diblokir oleh mode pengawasan CBT.",
            )
            violationManager.recordEvent(
                eventType = ExamEventType.EXTENSION_BLOCKED_ACTION,
                severity = ViolationSeverity.WARNING,
                appState = "DOWNLOAD_BLOCKED",
                note = "Percobaan unduh berkas diblokir ($host)",
            )
        }

        // Bridge callbacks are re-dispatched to the UI thread, where the current URL is checked again.
        webView.addJavascriptInterface(
            ExtraordinaryCbtJsBridge(
                sessionManager = sessionManager,
                violationManager = violationManager,
                shouldSaveLoginCredentials = shouldSaveLoginCredentials,
                onLoginPageDetected = { visible ->
                    webView.post {
                        // The page may navigate away before this posted runnable runs. Checking
                        // webView.url at run time stops a stale login signal from a page that is
                        // no longer allowed.
                        if (shouldInjectForUrl(webView.url)) {
                            onLoginPageDetected(visible)
                        } else {
                            // When the current page is not allowed, false is sent, so any login UI
                            // the caller shows is hidden instead of left stale.
                            onLoginPageDetected(false)
                        }
                    }
                },
                onCaptureLoginCredentials = { username, password ->
                    webView.post {
                        // Credentials from a page that is no longer allowed are dropped without
                        // any callback.
                        if (shouldInjectForUrl(webView.url)) {
                            onCaptureLoginCredentials(username, password)
                        }
                    }
                },
            ),
            JS_BRIDGE_NAME,
        )
    }

    fun injectOnPageFinished(webView: WebView?, url: String?) {
        // Skips a null view, and any URL that is blank, fails to parse or is rejected by the
        // origin check.
        if (webView == null || !shouldInjectForUrl(url)) return
        // The result is ignored. If this runs again on the same document, the script's window flag
        // returns at once, so listeners are never added twice.
        webView.evaluateJavascript(buildContentScript(), null)
    }

    /**
     * Returns false for null or blank input and for URLs that fail to parse. Everything else is
     * decided by CameraOriginValidator.isMainFrameNavigationAllowed.
     */
    fun shouldInjectForUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        return CameraOriginValidator.isMainFrameNavigationAllowed(uri)
    }

    /**
     * Returns a self-invoking script that adds its listeners in the capture phase, so it sees
     * events before page handlers do. Text selection and paste stay allowed only in editable
     * targets, and paste is blocked everywhere on exam routes. Ctrl+Shift+C is caught by the
     * developer-shortcut branch before the copy branch. Login visibility starts as null, so the
     * first report always reaches the bridge. After that, a MutationObserver debounces DOM changes
     * by 150 ms, and the bridge is called only when password-field presence actually flips.
     * Credentials are read on any form submit, or on a button click while a password field exists.
     */
    fun buildContentScript(): String = """
(function() {
  if (window.__extraordinaryCbtAndroidExtLoaded) { return; }
  window.__extraordinaryCbtAndroidExtLoaded = true;
  window.__extraordinaryCbtExtensionId = '$CHROME_EXTENSION_REF_ID';

  function notifyBlocked(actionKey, message) {
    try {
      if (window.$JS_BRIDGE_NAME && typeof window.$JS_BRIDGE_NAME.onRestrictedAction === 'function') {
        window.$JS_BRIDGE_NAME.onRestrictedAction(actionKey, message || '');
      }
    } catch (e) {}
  }

  function isEditableTarget(el) {
    if (!el) return false;
    var tag = (el.tagName || '').toUpperCase();
    if (tag === 'INPUT' || tag === 'TEXTAREA' || tag === 'SELECT' || tag === 'OPTION') return true;
    if (el.isContentEditable) return true;
    return !!(el.closest && el.closest('input, textarea, select, [contenteditable="true"], [contenteditable=""]'));
  }

  function isExamRoute() {
    try {
      var path = (window.location && window.location.pathname) ? window.location.pathname : '';
      return path.indexOf('/CdB237ru7P') === 0 || path.indexOf('/rI4DVRw1AN') !== -1;
    } catch (e) {
      return true;
    }
  }

  // 1. Protect question text from long-press selection while keeping inputs usable
  try {
    if (!document.getElementById('__cbt_ext_lock_style')) {
      var style = document.createElement('style');
      style.id = '__cbt_ext_lock_style';
      style.textContent =
        'html, body, body * { -webkit-touch-callout: none !important; -webkit-user-select: none !important; user-select: none !important; } ' +
        'input, textarea, select, [contenteditable="true"], [contenteditable=""] { -webkit-user-select: text !important; user-select: text !important; }';
      (document.head || document.documentElement).appendChild(style);
    }
  } catch (e) {}

  // 2. Block popup windows / new tabs (window.open & target=_blank external links)
  try {
    window.open = function(targetUrl) {
      notifyBlocked('popup_blocked', 'Pembukaan tab atau jendela baru diblokir.');
      return null;
    };
  } catch (e) {}

  // 3. Block printing
  try {
    window.print = function() {
      notifyBlocked('print_blocked', 'Fitur cetak halaman diblokir selama ujian.');
    };
  } catch (e) {}

  // 4. Prevent <a target="_blank"> / external links
  document.addEventListener('click', function(ev) {
    try {
      var anchor = ev.target && ev.target.closest ? ev.target.closest('a[href]') : null;
      if (!anchor) return;
      var target = (anchor.getAttribute('target') || '').toLowerCase();
      var href = anchor.getAttribute('href') || '';
      if (target === '_blank' || target === '_new') {
        ev.preventDefault();
        ev.stopPropagation();
        notifyBlocked('popup_blocked', 'Tautan tab baru diblokir selama ujian.');
        return;
      }
      if (href && href.indexOf('http') === 0 && href.indexOf(window.location.origin) !== 0) {
        ev.preventDefault();
        ev.stopPropagation();
        notifyBlocked('external_url_blocked', 'Tautan ke luar domain resmi CBT diblokir.');
      }
    } catch (e) {}
  }, true);

  // 5. Block context menu & drag-drop
  document.addEventListener('contextmenu', function(ev) {
    ev.preventDefault();
  }, true);

  document.addEventListener('dragstart', function(ev) {
    ev.preventDefault();
  }, true);

  document.addEventListener('selectstart', function(ev) {
    if (!isEditableTarget(ev.target)) {
      ev.preventDefault();
    }
  }, true);

  // 6. Block copy, cut, and exam-route paste
  document.addEventListener('copy', function(ev) {
    ev.preventDefault();
    notifyBlocked('clipboard_blocked', 'Menyalin teks ujian tidak diizinkan.');
  }, true);

  document.addEventListener('cut', function(ev) {
    ev.preventDefault();
    notifyBlocked('clipboard_blocked', 'Memotong teks ujian tidak diizinkan.');
  }, true);

  document.addEventListener('paste', function(ev) {
    if (isExamRoute() || !isEditableTarget(ev.target)) {
      ev.preventDefault();
      notifyBlocked('clipboard_blocked', 'Menempel teks (paste) tidak diizinkan saat ujian.');
    }
  }, true);

  // 7. Block browser/DevTools/new-tab/print/find keyboard shortcuts
  document.addEventListener('keydown', function(ev) {
    var key = (ev.key || '').toLowerCase();
    var mod = ev.ctrlKey || ev.metaKey;
    var editable = isEditableTarget(ev.target);

    if (key === 'f12' || key === 'f11') {
      ev.preventDefault();
      notifyBlocked('shortcut_blocked', 'Tombol fungsi browser diblokir.');
      return;
    }
    if (mod && ev.shiftKey && (key === 'i' || key === 'j' || key === 'c' || key === 'k')) {
      ev.preventDefault();
      notifyBlocked('shortcut_blocked', 'Pintasan pengembang diblokir.');
      return;
    }
    if (mod && (key === 'u' || key === 'p' || key === 's' || key === 'f' || key === 'g' || key === 't' || key === 'n' || key === 'w')) {
      ev.preventDefault();
      notifyBlocked('shortcut_blocked', 'Pintasan browser diblokir selama ujian.');
      return;
    }
    if (mod && (key === 'c' || key === 'x')) {
      ev.preventDefault();
      notifyBlocked('clipboard_blocked', 'Salin/potong tidak diizinkan.');
      return;
    }
    if (mod && key === 'v' && (isExamRoute() || !editable)) {
      ev.preventDefault();
      notifyBlocked('clipboard_blocked', 'Tempel teks tidak diizinkan.');
      return;
    }
    if (mod && key === 'a' && !editable) {
      ev.preventDefault();
    }
  }, true);

  // 8. Detect login page (input[type="password"]) and capture submitted credentials when enabled
  var lastLoginVisible = null;
  function findLoginInputs() {
    var pw = document.querySelector('input[type="password"]');
    if (!pw) return null;
    var scope = pw.form || pw.closest('form') || document;
    var candidates = scope.querySelectorAll('input');
    var userInput = null;
    for (var i = 0; i < candidates.length; i++) {
      var el = candidates[i];
      if (el === pw) break;
      var t = (el.type || 'text').toLowerCase();
      if (t !== 'hidden' && t !== 'password' && t !== 'checkbox' && t !== 'radio' && t !== 'submit' && t !== 'button') {
        userInput = el;
      }
    }
    return { userInput: userInput, pwInput: pw };
  }

  function reportLoginVisibility() {
    try {
      var visible = !!document.querySelector('input[type="password"]');
      if (visible !== lastLoginVisible) {
        lastLoginVisible = visible;
        if (window.$JS_BRIDGE_NAME && typeof window.$JS_BRIDGE_NAME.onLoginPageVisibilityChanged === 'function') {
          window.$JS_BRIDGE_NAME.onLoginPageVisibilityChanged(visible);
        }
      }
    } catch (e) {}
  }

  function captureLoginFields() {
    try {
      var pair = findLoginInputs();
      if (!pair || !pair.userInput || !pair.pwInput) return;
      var u = (pair.userInput.value || '').trim();
      var p = pair.pwInput.value || '';
      if (u && p && window.$JS_BRIDGE_NAME && typeof window.$JS_BRIDGE_NAME.onLoginFormSubmitted === 'function') {
        window.$JS_BRIDGE_NAME.onLoginFormSubmitted(u, p);
      }
    } catch (e) {}
  }

  reportLoginVisibility();
  try {
    var obsTimer = null;
    var observer = new MutationObserver(function() {
      if (obsTimer) clearTimeout(obsTimer);
      obsTimer = setTimeout(reportLoginVisibility, 150);
    });
    if (document.body || document.documentElement) {
      observer.observe(document.body || document.documentElement, { childList: true, subtree: true });
    }
  } catch (e) {}

  document.addEventListener('submit', function() {
    captureLoginFields();
  }, true);

  document.addEventListener('click', function(ev) {
    try {
      var btn = ev.target && ev.target.closest ? ev.target.closest('button, input[type="submit"]') : null;
      if (btn && document.querySelector('input[type="password"]')) {
        captureLoginFields();
      }
    } catch (e) {}
  }, true);
})();
""".trimIndent()

    /**
     * Fills the detected login fields and returns true when the password field was set. A missing
     * username field does not make it false.
     */
    fun buildAutofillCredentialsScript(username: String, password: String): String {
        // JSONObject.quote wraps the value in double quotes and escapes quotes, backslashes and
        // control characters. The value is inserted as a literal, so a"b becomes "a\"b".
        val safeUserJson = JSONObject.quote(username)
        val safePassJson = JSONObject.quote(password)
        // The field search matches the content script. For example, in a form holding an email
        // input, a text input and then the password, the text input is chosen, because the loop
        // keeps the last qualifying input before the password. The value is set through the
        // prototype's native setter and then input and change events are fired, so scripts that
        // track the field's value see the new text.
        return """
            (function() {
              try {
                var pw = document.querySelector('input[type="password"]');
                if (!pw) return false;
                var scope = pw.form || pw.closest('form') || document;
                var candidates = scope.querySelectorAll('input');
                var userInput = null;
                for (var i = 0; i < candidates.length; i++) {
                  var el = candidates[i];
                  if (el === pw) break;
                  var t = (el.type || 'text').toLowerCase();
                  if (t !== 'hidden' && t !== 'password' && t !== 'checkbox' && t !== 'radio' && t !== 'submit' && t !== 'button') {
                    userInput = el;
                  }
                }
                var nativeSetter = Object.getOwnPropertyDescriptor(window.HTMLInputElement.prototype, 'value');
                function setInputVal(el, val) {
                  if (!el) return;
                  if (nativeSetter && nativeSetter.set) {
                    nativeSetter.set.call(el, val);
                  } else {
                    el.value = val;
                  }
                  el.dispatchEvent(new Event('input', { bubbles: true }));
                  el.dispatchEvent(new Event('change', { bubbles: true }));
                }
                if (userInput) setInputVal(userInput, $safeUserJson);
                setInputVal(pw, $safePassJson);
                return true;
              } catch (e) {
                return false;
              }
            })();
        """.trimIndent()
    }

    /**
     * Reads the login fields on demand and calls onLoginFormSubmitted only when both fields are
     * found and non-empty. The username is trimmed but the password is not. It returns true only
     * when the bridge was called. It returns false when there is no password field, no username
     * field, an empty value, no bridge or an exception.
     */
    fun buildCaptureCredentialsScript(): String {
        return """
(function() {
  try {
    var pw = document.querySelector('input[type="password"]');
    if (!pw) return false;
    var scope = pw.form || pw.closest('form') || document;
    var candidates = scope.querySelectorAll('input');
    var userInput = null;
    for (var i = 0; i < candidates.length; i++) {
      var el = candidates[i];
      if (el === pw) break;
      var t = (el.type || 'text').toLowerCase();
      if (t !== 'hidden' && t !== 'password' && t !== 'checkbox' && t !== 'radio' && t !== 'submit' && t !== 'button') {
        userInput = el;
      }
    }
    if (!userInput) return false;
    var u = (userInput.value || '').trim();
    var p = pw.value || '';
    if (u && p && window.$JS_BRIDGE_NAME && typeof window.$JS_BRIDGE_NAME.onLoginFormSubmitted === 'function') {
      window.$JS_BRIDGE_NAME.onLoginFormSubmitted(u, p);
      return true;
    }
    return false;
  } catch (e) {
    return false;
  }
})();
""".trimIndent()
    }
}
