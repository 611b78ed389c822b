/* The terminal page: keys, the cursor, numeric fields and the push of started transactions. */
function init() {
    document.addEventListener("keydown", function (event) {
        var name = keyName(event);
        if (name) {
            event.preventDefault();
            pressKey(name);
        }
    });
    $("#screenimage input[data-numeric]").on("keypress", function (event) {
        return event.which < 32 || /[0-9.,+-]/.test(String.fromCharCode(event.which));
    });
    var cursor = $("#screenimage input[autofocus]");
    (cursor.length ? cursor : $("#screenimage input")).first().focus();
    connectTerminal(termId);
}
