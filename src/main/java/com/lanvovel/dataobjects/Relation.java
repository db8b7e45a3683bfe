/*
 * Tracks pairs of parent and child rows linked by a foreign key and keeps them in step when keys
 * change. A subclass supplies cascadeParentKeyToChild, which parentKeyValueChanged calls while a
 * flag is set. childKeyValueChanged re-pairs a child with the parent found by its new key in the
 * table given to setParent. Both type parameters are cast to DataRow, so they must be DataRow
 * subclasses at runtime.
 */
package com.lanvovel.dataobjects;

import java.util.Vector;

public abstract class Relation<ParentDataRow, ChildDataRow>
{
    private DataTable<?> mdtParent;
    /**
     * True only while parentKeyValueChanged runs, so child key changes made during a cascade do
     * not rebuild the pair list.
     */
    private boolean mblnParentKeyChanging = false;
    //boolean for changing keys

    public static class RelationRowPair<ParentDataRow, ChildDataRow>
    {
        ParentDataRow parentRow;
        ChildDataRow childRow;

        public RelationRowPair(ParentDataRow pr, ChildDataRow cr)
        {
            parentRow = pr;
            childRow = cr;
        }
    }

    public Vector<RelationRowPair<ParentDataRow, ChildDataRow>> relatedRows =
            new Vector<RelationRowPair<ParentDataRow, ChildDataRow>>();

    public void setParent(DataTable<?> dt)
    {
        mdtParent = dt;
    }

    public abstract void cascadeParentKeyToChild(int oldKey, int newKey, ChildDataRow cdr);

    public void parentKeyValueChanged(ParentDataRow pdr, int newKey)
    {
        mblnParentKeyChanging = true;
        try
        {
            if (relatedRows.size() > 0)
            {
                for (int i = 0; i < relatedRows.size(); i++) {
                    RelationRowPair<ParentDataRow,ChildDataRow> rrp = relatedRows.get(i);
                    // The old key is read from pdr, so this must be called before pdr's own ID
                    // changes. Every pair is visited, whatever its parent row.
                    this.cascadeParentKeyToChild(((DataRow) pdr).getID(), newKey, rrp.childRow);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Reset after the catch, so an exception during the cascade does not leave child updates
        // blocked.
        mblnParentKeyChanging = false;
    }

    public void childKeyValueChanged(ChildDataRow cdr, int fkNewValue)
    {
        if(mblnParentKeyChanging == false) {
            //look for the pair to the child and remove it
            for(int i = 0; i < relatedRows.size(); i++)
            {
                RelationRowPair<ParentDataRow, ChildDataRow> rrp = this.relatedRows.get(i);
                if (((DataRow)rrp.childRow).getID() == ((DataRow) cdr).getID()) {
                    relatedRows.remove(rrp);
                }
            }
            //get the parent row from its new key value
            if(mdtParent != null) {
                // Runs only when setParent has been called; otherwise the child's old pairs are
                // removed and nothing replaces them.
                ParentDataRow pdr = (ParentDataRow)(mdtParent.getRowById((fkNewValue)));
                this.relatedRows.add(new RelationRowPair<ParentDataRow, ChildDataRow>(pdr, cdr));
            }
        }
    }

}
