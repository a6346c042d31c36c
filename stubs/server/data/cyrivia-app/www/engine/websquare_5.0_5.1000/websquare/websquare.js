// Stand-in web engine script (engine zip of the stub server, version 5.0_5.1000).
var WebSquare = { version: "5.0_5.1000" };
