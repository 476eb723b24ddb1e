/*
 * An OperatorItem under another type name, adding no fields or behaviour.
 */
package plus.sbs.MK;

public class OperatorItem2 extends OperatorItem {

    public OperatorItem2(String id, String name) {
        super(id, name);
    }
}
