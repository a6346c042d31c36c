// Plugin modules the page loads besides cyrivia.js. None: the page reaches the native plugins
// through cyrivia.core.
(function (w) {
    var cyrivia = w.cyrivia = w.cyrivia || {};
    cyrivia.pluginModules = [];
})(window);
