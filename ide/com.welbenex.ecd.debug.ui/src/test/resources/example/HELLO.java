import com.welbenex.ecs.exec.Display;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Variable;

/** What a compiler makes of HELLO.cbl: a statement a line, mapped to the COBOL lines by HELLO.smap. */
public class HELLO {
    /**
     * 13 bytes of working storage: WS-NAME takes offsets 0 to 9 (10 bytes) and WS-COUNT offsets 10
     * to 12 (3 bytes), so 10 + 3 = 13.
     */
    final Memory ws = new Memory(13);
    final Variable WS_NAME = new Variable().declare(ws, 0, 10, "WS-NAME", null, null, null, null, null, 0);
    final Variable WS_COUNT = new Display().declare(ws, 10, 3, "WS-COUNT", 3, 0, null, null, null, 0);

    public void perform(int from, int to) {
        // MAIN-PARA.
        WS_NAME.move("WORLD");
        WS_COUNT.move(1);
        System.out.println("HELLO " + WS_NAME + WS_COUNT.toDisplayString());
        return;
    }

    /** The data item of a COBOL name, for the debugger's views. */
    public Object _debug_getCobolHoverVariable(String name, String type) {
        // COBOL names may carry hyphens and any case, so "ws-name" becomes WS_NAME to match the
        // field. Any other name gives null.
        String n = name.toUpperCase().replace('-', '_');
        return n.equals("WS_NAME") ? WS_NAME : n.equals("WS_COUNT") ? WS_COUNT : null;
    }

    public static void main(String[] args) {
        new HELLO().perform(0, 0);
    }
}
