/* Helpers of the terminal page. */

/* The web application's context path, e.g. "/oclc" for the page /oclc/terminal. */
function contextPath() {
    var path = window.location.pathname;
    return path.substring(0, path.lastIndexOf("/"));
}

/* Presses the key button of that name (DFH_ENTER, DFH_PF1, ...): the form posts it. */
function pressKey(name) {
    var button = document.getElementsByName(name)[0];
    if (button) {
        button.click();
    }
}
