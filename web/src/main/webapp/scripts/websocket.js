/* Tells the server this page's terminal id; a transaction started for the terminal arrives as
   the URL to load ("/servlet?transid=XXXX", under the context path). */
function connectTerminal(terminalId) {
    var url = (window.location.protocol === "https:" ? "wss://" : "ws://") + window.location.host
        + contextPath() + "/terminalwebsocket";
    var socket = new WebSocket(url);
    socket.onopen = function () {
        socket.send(terminalId);
    };
    socket.onmessage = function (event) {
        window.location.href = contextPath() + event.data;
    };
    return socket;
}
