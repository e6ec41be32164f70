// Stand-in for the kd.bos host platform's entry collection: a list of rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    public int getRowCount() {
        return size();
    }
}
