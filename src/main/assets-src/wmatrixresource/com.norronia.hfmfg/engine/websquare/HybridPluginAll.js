// Engine loader script bundled with the app (service pack 5).
window.WebSquareHybrid = window.WebSquareHybrid || { loader: "local" };
