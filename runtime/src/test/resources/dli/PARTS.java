import com.welbenex.ecs.exec.*;

/** A DL/I batch program as a translated COBOL program is one: DFSRRC00 CALLs it with the PCB mask. */
public class PARTS implements ICallableProgramGiving {
    /**
     * The 80 bytes hold FUNC at 0-3, IO-AREA at 4-23 and the two SSAs at 24-51 and 52-79.
     */
    private final Memory ws = new Memory(80);
    private final Variable func = new Variable().declare(ws, 0, 4, "FUNC", null, null, null, null, null, 0);
    private final Variable io = new Variable().declare(ws, 4, 20, "IO-AREA", null, null, null, null, null, 0);
    private final Variable ssa1 = new Variable().declare(ws, 24, 28, "SSA-PART", null, null, null, null, null, 0);
    private final Variable ssa2 = new Variable().declare(ws, 52, 28, "SSA-STOCK", null, null, null, null, null, 0);
    private final Context ctx = new Context();
    private Variable pcb;

    /** CALL 'CBLTDLI' USING func pcb io [ssa...]; prints the status, segment and I/O area. */
    private String dli(String f, String data, String... ssas) {
        func.move(f);
        if (data != null) io.move(data);
        Object[] args = new Object[3 + ssas.length];
        args[0] = func; args[1] = pcb; args[2] = io;
        for (int i = 0; i < ssas.length; i++) {
            // The first SSA goes to ssa1 and every later one to ssa2.
            Variable s = i == 0 ? ssa1 : ssa2;
            s.move(ssas[i]);
            args[3 + i] = s;
        }
        boolean[] ref = new boolean[args.length];
        java.util.Arrays.fill(ref, true);
        // All arguments are by reference, so the call fills the PCB mask and the I/O area in
        // place.
        ctx.call("CBLTDLI", "PARTS", 1, null, new parameterList(args, ref), null);
        String mask = pcb.toString();
        // The mask is read as text: the status code is characters 10-11, and the segment name is
        // characters 21-28.
        String st = mask.substring(10, 12);
        System.out.println(f + " [" + st + "] " + mask.substring(21, 29).trim() + " " + io.toString().trim());
        return st;
    }

    public Object callGiving(parameterList p) {
        pcb = p.getVariable(0);
        // An unqualified SSA is the segment name padded to 8, then a blank.
        dli("ISRT", "P0000001BOLT", "PART     ");
        dli("ISRT", "P0000002NUT", "PART     ");
        dli("ISRT", "P0000001SCREW", "PART     ");                      // II: the key is there
        dli("ISRT", "L001000050", "PART    (PARTNO  = P0000001)", "STOCK    ");
        dli("ISRT", "L002000075", "PART    (PARTNO  = P0000001)", "STOCK    ");
        dli("GU  ", null, "PART    (PARTNO  = P0000001)");
        dli("GN  ", null);
        dli("GNP ", null);
        dli("GNP ", null);                                          // GE: no more stock under P0000001
        dli("GU  ", null, "PART    (PARTNO  = P0000001)", "STOCK    "); // the first STOCK under P0000001
        dli("GHU ", null, "PART    (PARTNO  = P0000002)");
        // REPL replaces the segment the GHU before it holds.
        dli("REPL", "P0000002HEX NUT");
        dli("GU  ", null, "PART    (PARTNO  = P0000002)");
        dli("GU  ", null, "PART    (PARTNO  = P0000000)");          // GE: no such part
        dli("GU  ", null, "PART    (PARTNO  = P0000002)", "STOCK    "); // GE: P0000002 has no stock
        dli("GHU ", null, "PART    (PARTNO  = P0000001)", "STOCK   (LOC     = L002)");
        // DLET removes the L002 stock the GHU before it holds.
        dli("DLET", null);
        dli("GU  ", null);
        String st;
        // GN repeats while the status is blank. The program gives 0 only when the walk ends with
        // GB, and 8 for any other status.
        while ((st = dli("GN  ", null)).equals("  "))
            ;                                                       // GB at the end of the database
        return new Numeric(st.equals("GB") ? 0 : 8);
    }

    public Object callGiving() { return callGiving(null); }
    public void call() { }
    public void call(parameterList p) { callGiving(p); }
    public void cancel() { }
    public String redirectCall() { return null; }
}
