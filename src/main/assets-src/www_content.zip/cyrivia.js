// Page-side part of the app bridge. The app serves this file after cyrivia.core and $h (WebViewID,
// WebViewTAG), which it puts in front of it.
(function (w) {
    var cyrivia = w.cyrivia = w.cyrivia || {};
    var $h = w.$h = w.$h || {};

    // hides the app's loading screen
    cyrivia.dismissLoadingLayout = function () {
        if (w.cyriviaBridge) {
            w.cyriviaBridge.dismissLoadingLayout();
        }
    };

    // the app calls these on a back key and on a touch of the web view
    $h.onBackKeyPressed = $h.onBackKeyPressed || function () {
        w.history.back();
    };
    $h.onWebviewTouched = $h.onWebviewTouched || function () {
    };
})(window);
