/* The keyboard of the terminal: Enter, F1-F12 (PF1-PF12), Shift+F1-F12 (PF13-PF24),
   Alt+1-3 (PA1-PA3), Escape (Clear). */
function keyName(event) {
    if (event.key === "Enter") {
        return "DFH_ENTER";
    }
    if (event.key === "Escape") {
        return "DFH_CLEAR";
    }
    var f = /^F([0-9]+)$/.exec(event.key);
    if (f && f[1] >= 1 && f[1] <= 12) {
        return "DFH_PF" + (Number(f[1]) + (event.shiftKey ? 12 : 0));
    }
    if (event.altKey && event.key >= "1" && event.key <= "3") {
        return "DFH_PA" + event.key;
    }
    return null;
}
