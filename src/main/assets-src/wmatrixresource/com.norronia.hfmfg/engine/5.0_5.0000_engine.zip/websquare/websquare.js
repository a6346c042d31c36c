// Engine bundled with the app (version 5.0_5.0000, service pack 5).
window.WebSquare = window.WebSquare || { version: "5.0_5.0000" };
