// Stand-in page script (refresh file of the stub server): tells the app the page is up.
document.addEventListener("DOMContentLoaded", function () {
    document.getElementById("status").textContent = "page loaded";
});
