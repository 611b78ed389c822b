/*
 * Enters orders the way a translated COBOL program would. All data lives in one 256-byte working
 * storage, each name is a view at a fixed offset, and every intrinsic receives its arguments by
 * reference. Each pass shows and reads the form, re-editing until no field has an error. It then
 * reads four fields and adds quantity times price to the total. F8 or a non-zero status ends the
 * run, and the collected lines print after the terminal closes.
 */
import com.welbenex.ecs.exec.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** A VPLUS program: enters orders on the form ORDER of the forms file orders.vform until F8. */
public class ORDERS {
    static final Context ctx = new Context();
    static final Memory ws = new Memory(256);

    static Variable item(int address, int size, String name, Object value) {
        return new Variable().declare(ws, address, size, name, null, null, null, null, value, 0);
    }

    /**
     * A 2-byte signed binary item of 4 digits. With a parent, it lies inside that parent's bytes,
     * so CSTATUS and the others are views into COMAREA.
     */
    static Variable binary(int address, String name, Variable parent, Object value) {
        return new Binary().declare(ws, address, 2, name, 4, null, null, parent, value, Variable.SIGNED);
    }

    /**
     * Arguments go by reference, so the intrinsics write status and values straight back into ws.
     */
    static void call(String name, Variable... using) {
        boolean[] byReference = new boolean[using.length];
        java.util.Arrays.fill(byReference, true);
        ctx.call(name, "ORDERS", 0, null, new parameterList(using, byReference), null);
    }

    public static void main(String[] args) {
        Variable comarea = item(0, 122, "COMAREA", null);            // 01 COMAREA: 61 words
        Variable cstatus = binary(0, "CSTATUS", comarea, 0);
        // The comarea length in words: 61 words for its 122 bytes, set before the first intrinsic
        // is called.
        binary(4, "COMAREALEN", comarea, 61);
        Variable lastkey = binary(10, "LASTKEY", comarea, null);
        Variable numerrs = binary(12, "NUMERRS", comarea, null);
        Variable field = binary(130, "FIELD-NUM", null, null);
        Variable value = item(132, 20, "FIELD-VALUE", null);
        Variable maxlen = binary(152, "MAX-LEN", null, 20);
        Variable actual = binary(154, "ACTUAL-LEN", null, null);
        Variable next = binary(156, "NEXT-FIELD", null, null);
        // Four bytes and 9 digits, because VGETDINT fills a double integer.
        Variable qty = new Binary().declare(ws, 160, 4, "QTY", 9, null, null, null, null, Variable.SIGNED);
        Variable priceX = item(164, 4, "PRICE-X", null);              // PRICE REDEFINES PRICE-X
        // PRICE shares bytes 164 to 167 with PRICE-X. VGETPACKED stores raw packed bytes through
        // PRICE-X, and they are read back here as a 7-digit number with 2 places.
        Variable price = new PackedDecimal().declare(ws, 164, 4, "PRICE", 7, 2, null, null, null, Variable.SIGNED);
        Variable digits = binary(168, "DIGITS", null, 7);
        Variable places = binary(170, "PLACES", null, 2);
        Variable message = item(172, 40, "MESSAGE", "Enter an order; F8 ends");
        // 23 is the length of the message text above.
        Variable msglen = binary(212, "MESSAGE-LEN", null, 23);

        call("VOPENTERM", comarea, item(214, 8, "TERM", "TERM"));
        call("VOPENFORMF", comarea, item(222, 34, "FORMS-FILE", "orders.vform"));
        if (cstatus.toInt() != 0) {
            System.out.println("VOPENFORMF status " + cstatus.toInt());
            return;
        }
        List<String> lines = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        while (true) {
            call("VGETNEXTFORM", comarea);
            call("VINITFORM", comarea);
            call("VPUTWINDOW", comarea, message, msglen);
            do {
                call("VSHOWFORM", comarea);
                call("VREADFIELDS", comarea);
                if (cstatus.toInt() != 0 || lastkey.toInt() == 8) break;
                call("VFIELDEDITS", comarea);
            } while (numerrs.toInt() > 0);
            // The break above leaves only the inner loop, so the same test is needed to end the
            // outer one.
            if (cstatus.toInt() != 0 || lastkey.toInt() == 8) break;
            call("VFINISHFORM", comarea);
            field.fromInt(1);
            call("VGETFIELD", comarea, field, value, maxlen, actual, next);
            // Only the first ACTUAL-LEN characters belong to the field.
            String customer = value.toString().substring(0, actual.toInt());
            field.fromInt(2);
            call("VGETFIELD", comarea, field, value, maxlen, actual, next);
            String itemName = value.toString().substring(0, actual.toInt());
            field.fromInt(3);
            call("VGETDINT", comarea, field, qty);
            field.fromInt(4);
            call("VGETPACKED", comarea, field, priceX, digits, places);
            // For example, 19.99 times 3 gives 59.97, and BigDecimal keeps the two places.
            BigDecimal amount = price.toBigDecimal().multiply(BigDecimal.valueOf(qty.toInt()));
            total = total.add(amount);
            lines.add("customer " + customer + ": " + qty.toInt() + " x " + itemName + " at " + price.toBigDecimal() + " = " + amount);
        }
        call("VCLOSEFORMF", comarea);
        call("VCLOSETERM", comarea);
        lines.forEach(System.out::println);
        System.out.println(lines.size() + " orders, total " + total);
    }
}
