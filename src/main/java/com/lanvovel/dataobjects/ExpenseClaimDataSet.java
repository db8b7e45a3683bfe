/*
 * Holds expense claims and their expense line items as two tables linked by a parent–child
 * relation, loaded from the local database and turned into pipe-separated payload strings.
 * setupTables builds the relation, the claim table and the expense table in that order, and both
 * tables hand the same relation to every row added through addRow. When a claim row's ID changes,
 * the relation is told, and cascadeParentKeyToChild moves each expense still holding the old claim
 * ID onto the new one. Both fill methods load the claims first and then copy each claim's expenses
 * from a scratch table into this set's expense table.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanvovel.General;
import com.lanvovel.Global;

import java.util.Vector;

public class ExpenseClaimDataSet extends DataSet {

    // Data tables
    private ExpenseClaimDataTable mdtExpenseClaim;
    private ExpenseDataTable mdtExpense;

    //  Public getters
    public ExpenseDataTable getExpenseDataTable(){ return mdtExpense;}
    /**
     * Both getters return the live table objects held by this set, so filling or editing what they
     * return changes this set's data.
     */
    public ExpenseClaimDataTable getExpenseClaimDataTable(){ return mdtExpenseClaim;}

    // Public setters
    public void setExpenseDataTable(ExpenseDataTable pdtExpense){ mdtExpense = pdtExpense;}
    /**
     * The setters only replace the field; a table passed in keeps the relation it was constructed
     * with, not this set's relation.
     */
    public void setExpenseClaimDataTable(ExpenseClaimDataTable pdtExpenseClaim){mdtExpenseClaim = pdtExpenseClaim;}

    @Override
    protected void setupTables() {

        // Relation
        ExpenseClaim_Expense lrExpenseClaim_Expense = new ExpenseClaim_Expense();
        // The relation is created before either table because both table constructors take it, and
        // it is registered with the set so the base class can reach it.
        getRelations().add((lrExpenseClaim_Expense));

        // Expense claim data table
        mdtExpenseClaim = new ExpenseClaimDataTable(getContext(), lrExpenseClaim_Expense);
        // The claim table is added to the set's table list before the expense table, so the list
        // holds the parent first.
        getTables().add(mdtExpenseClaim);

        // Assign data table to the relation
        lrExpenseClaim_Expense.setParent(mdtExpenseClaim);

        // Expense data table
        mdtExpense = new ExpenseDataTable(getContext(), lrExpenseClaim_Expense);
        // The expense table is given the same relation object as the claim table, which is what
        // links a claim row to its expense rows.
        getTables().add(mdtExpense);
    }

    public ExpenseClaimDataSet(Context pcontext){

        super(pcontext);
    }

    /**
     * Loads only the claims that are not ready to send and belong to the current user, along with
     * their expenses; mdtExpenseClaim and mdtExpense must already exist from setupTables.
     */
    public void fillByUnsent(){

        // Scratch expense table, filled once per claim; its rows are copied into this set's table
        // through addRow, as in fillByReadyToSend.
        ExpenseDataTable ldtExpense = new ExpenseDataTable(mContext, new ExpenseClaim_Expense());

        // Fill the expense claim table first
        mdtExpenseClaim.fillByUnsent();

        // Loop through and populate the line items for each row
        for(ExpenseClaimDataTable.ExpenseClaimDataRow ldrExpenseClaim : mdtExpenseClaim.getRows()){

            // Each claim's expenses are taken before the next fill runs on the scratch table. With
            // no claims, the expense table is left as it was.
            ldtExpense.fillByExpenseClaimID(ldrExpenseClaim.getID());

            for(ExpenseDataTable.ExpenseDataRow ldrExpense : ldtExpense.getRows()){

                // Adding through mdtExpense's addRow gives the copied row this set's relation in
                // place of the scratch one and registers its claim ID with it.
                mdtExpense.addRow(ldrExpense);
            }
        }
    }

    /**
     * Loads every claim marked ready to send, from all drivers, and its expenses, into this set;
     * unlike fillByUnsent it copies the claim rows too, rather than filling mdtExpenseClaim
     * directly.
     */
    public void fillByReadyToSend(){

        // A whole second data set serves as scratch space, so both its tables come with their own
        // relation, separate from this set's.
        ExpenseClaimDataSet ldsReadyToSend = new ExpenseClaimDataSet(mContext);

        // Fill the expense claim table first
        ldsReadyToSend.getExpenseClaimDataTable().fillByReadyToSend();

        // Loop through and populate the line items for each row
        for(ExpenseClaimDataTable.ExpenseClaimDataRow ldrExpenseClaim : ldsReadyToSend.getExpenseClaimDataTable().getRows()){

            // Adding through this set's claim table replaces the row's relation with this set's,
            // so a later ID change on the row notifies this set rather than the scratch set.
            mdtExpenseClaim.addRow(ldrExpenseClaim);
            // The scratch expense table is refilled using the claim's ID as it was read from the
            // database.
            ldsReadyToSend.getExpenseDataTable().fillByExpenseClaimID(ldrExpenseClaim.getID());

            for(ExpenseDataTable.ExpenseDataRow ldrExpense : ldsReadyToSend.getExpenseDataTable().getRows()){

                mdtExpense.addRow(ldrExpense);
            }
        }
    }

    /**
     * Gives the shared relation its key-cascading rule; all other relation behaviour comes from
     * the Relation base class.
     */
    private class ExpenseClaim_Expense extends Relation<ExpenseClaimDataTable.ExpenseClaimDataRow, ExpenseDataTable.ExpenseDataRow> {

        @Override
        public void cascadeParentKeyToChild(int pintOldKey, int pintNewKey, ExpenseDataTable.ExpenseDataRow pdrChildRow){

            // Only children pointing at the old key move: with old key 0 and new key 15, an
            // expense with claim ID 0 becomes 15 and one with claim ID 3 stays 3.
            // setExpenseClaimID in turn reports the new key back to the relation if the row holds
            // one.
            if (pdrChildRow.getExpenseClaimID() == pintOldKey){

                // Amend the expense claim ID to the expense
                pdrChildRow.setExpenseClaimID(pintNewKey);
            }
        }
    }

    /**
     * Maps rows of t_ExpenseClaim to claim rows and back, attaching the expense relation to each
     * row it adds.
     */
    public static class ExpenseClaimDataTable extends DataTable<ExpenseClaimDataTable.ExpenseClaimDataRow> {

        // SQL
        private static final String SELECT_COMMAND_BY_NOT_READY_TO_SEND = "SELECT * FROM t_ExpenseClaim WHERE ReadyToSend_in = 0";
        /**
         * fillByReadyToSend uses this query; fillByUnsent builds its own rather than using the
         * query above it.
         */
        private static final String SELECT_COMMAND_BY_READY_TO_SEND = "SELECT * FROM t_ExpenseClaim WHERE ReadyToSend_in = 1";

        // Relation
        private Relation<ExpenseClaimDataRow, ExpenseDataTable.ExpenseDataRow> mrExpense;

        /**
         * The relation passed in is kept and handed to every row added through addRow.
         */
        public ExpenseClaimDataTable(Context pcontext, Relation<ExpenseClaimDataRow, ExpenseDataTable.ExpenseDataRow> prExpense) {
            super(pcontext, ExpenseClaimDataRow.class);

            // Store the relationship to the line items
            mrExpense = prExpense;
        }

        public void fillByUnsent(){

            StringBuilder lsbSQL = new StringBuilder();

            lsbSQL.append("SELECT * FROM t_ExpenseClaim");
            lsbSQL.append(" WHERE ReadyToSend_in = 0");
            lsbSQL.append(" AND fk_Driver_in = ");
            // With a user ID of 42 the query becomes "SELECT * FROM t_ExpenseClaim WHERE
            // ReadyToSend_in = 0 AND fk_Driver_in = 42".
            lsbSQL.append(Global.getUserID(mContext));

            fill(lsbSQL.toString());
        }

        public void fillByReadyToSend(){

            // No driver filter here, so ready-to-send claims of every driver are loaded.
            fill(SELECT_COMMAND_BY_READY_TO_SEND);
        }

        @Override
        public void setTableName(){ setTableName("ExpenseClaim"); }

        /**
         * The relation is attached before the base addRow runs, so the row already carries it when
         * the base class handles it; the expense table does the opposite order.
         */
        @Override
        public void addRow(ExpenseClaimDataRow pdrRow){

            // Store the relationship object to the row
            pdrRow.setExpenseRelationship(mrExpense);

            super.addRow(pdrRow);
        }

        /**
         * REST values are ignored; claims are not built from a REST payload.
         */
        @Override
        public void populateDataRowByREST(String[] parrValues){}

        @Override
        public void populateDataRow(ExpenseClaimDataRow pdrDataRow, Cursor pcurRow){

            pdrDataRow.setID(pcurRow.getInt(pcurRow.getColumnIndex("_id")));
            pdrDataRow.setComments(pcurRow.getString(pcurRow.getColumnIndex("Comments_tx")));
            pdrDataRow.setDate(pcurRow.getString(pcurRow.getColumnIndex("Date_tx")));
            pdrDataRow.setDriverID(pcurRow.getInt(pcurRow.getColumnIndex("fk_Driver_in")));
            pdrDataRow.setFuelDrawn(pcurRow.getFloat(pcurRow.getColumnIndex("FuelDrawn_dc")));
            pdrDataRow.setFuelLocation(pcurRow.getString((pcurRow.getColumnIndex("FuelLocation_tx"))));
            pdrDataRow.setOdo(pcurRow.getInt(pcurRow.getColumnIndex("Odo_in")));
            pdrDataRow.setDrawnTime(pcurRow.getString(pcurRow.getColumnIndex("DrawnTime_tx")));
            pdrDataRow.setTruckID(pcurRow.getInt((pcurRow.getColumnIndex("fk_Truck_in"))));
            pdrDataRow.setAdBlueLitres(pcurRow.getFloat(pcurRow.getColumnIndex("AdBlueLitres_dc")));
            pdrDataRow.setAdBlueCost(pcurRow.getFloat(pcurRow.getColumnIndex("AdBlueCost_dc")));
            pdrDataRow.setLubeOil(pcurRow.getFloat(pcurRow.getColumnIndex("LubeOil_dc")));
            pdrDataRow.setLubeOilCost(pcurRow.getFloat(pcurRow.getColumnIndex("LubeOilCost_dc")));
            // The database stores the flag as an integer and General's helpers convert it in each
            // direction.
            pdrDataRow.setReadyToSend(General.getBooleanFromInt(pcurRow.getInt(pcurRow.getColumnIndex("ReadyToSend_in"))));
        }

        /**
         * Writes every column, including _id and the ready-to-send flag as an integer, so a row
         * written and then read back keeps all fields.
         */
        @Override
        public void populateContentValues(ContentValues pContentValues, ExpenseClaimDataRow pdrDataRow){

            pContentValues.put("_id", pdrDataRow.getID());
            pContentValues.put("Comments_tx", pdrDataRow.getComments());
            pContentValues.put("Date_tx", pdrDataRow.getDate());
            pContentValues.put("fk_Driver_in", pdrDataRow.getDriverID());
            pContentValues.put("FuelDrawn_dc", pdrDataRow.getFuelDrawn());
            pContentValues.put("FuelLocation_tx", pdrDataRow.getFuelLocation());
            pContentValues.put("Odo_in", pdrDataRow.getOdo());
            pContentValues.put("DrawnTime_tx", pdrDataRow.getDrawnTime());
            pContentValues.put("fk_Truck_in", pdrDataRow.getTruckID());
            pContentValues.put("AdBlueLitres_dc", pdrDataRow.getAdBlueLitres());
            pContentValues.put("AdBlueCost_dc", pdrDataRow.getAdBlueCost());
            pContentValues.put("LubeOil_dc", pdrDataRow.getLubeOil());
            pContentValues.put("LubeOilCost_dc", pdrDataRow.getLubeOilCost());
            pContentValues.put("ReadyToSend_in", General.getIntFromBoolean(pdrDataRow.getReadyToSend()));
        }

        /**
         * One expense claim; defaults are zero, empty strings and not ready to send until filled.
         */
        public static class ExpenseClaimDataRow extends DataRow{

            private int mintDriverID = 0;
            private String mstrComments = "";
            private String mstrDate = "";
            private float mfltFuelDrawn = 0.0f;
            private String mstrFuelLocation = "";
            private int mintOdo = 0;
            private String mstrDrawnTime = "";
            private int mintTruckID = 0;
            private float mfltAdBlueLitres = 0.0f;
            private float mfltAdBlueCost = 0.0f;
            private float mfltLubeOil = 0.0f;
            private float mfltLubeOilCost = 0.0f;
            private boolean mblnReadyToSend = false;

            // Relationship
            private Relation<ExpenseClaimDataRow, ExpenseDataTable.ExpenseDataRow> mrExpense = null;

            // Public getters
            public int getDriverID() { return mintDriverID; }
            public String getComments(){ return mstrComments; }
            public String getDate(){  return mstrDate; }
            public float getFuelDrawn() { return mfltFuelDrawn; }
            public String getFuelLocation() {return mstrFuelLocation; }
            public int getOdo() { return mintOdo; }
            public String getDrawnTime(){return mstrDrawnTime; }
            public int getTruckID(){ return mintTruckID; }
            public float getAdBlueLitres(){ return mfltAdBlueLitres; }
            public float getAdBlueCost(){ return mfltAdBlueCost; }
            public float getLubeOil(){ return mfltLubeOil; }
            public float getLubeOilCost(){ return mfltLubeOilCost; }
            public boolean getReadyToSend() { return mblnReadyToSend; }

            // Public setters
            @Override
            public void setID(int pintID){

                // Pass the key change on to the child rows
                if (mrExpense != null){

                    // The relation is told before super.setID runs, so while it handles the change
                    // this row still reports its old ID.
                    mrExpense.parentKeyValueChanged(this, pintID);
                }

                super.setID(pintID);
            }

            public void setDriverID(int pintDriverID){ mintDriverID = pintDriverID; }
            public void setComments(String pstrComments){ mstrComments = pstrComments; }
            public void setDate(String pstrDate){ mstrDate = pstrDate; }
            public void setFuelDrawn(float pfltFuelDrawn){ mfltFuelDrawn = pfltFuelDrawn; }
            public void setFuelLocation(String pstrFuelLocation){ mstrFuelLocation = pstrFuelLocation; }
            public void setOdo(int pintOdo){ mintOdo = pintOdo; }
            public void setDrawnTime(String pstrDrawnTime){ mstrDrawnTime = pstrDrawnTime; }
            public void setTruckID(int pintTruckID){ mintTruckID = pintTruckID; }
            public void setAdBlueLitres(float pfltAdBlueLitres){ mfltAdBlueLitres = pfltAdBlueLitres; }
            public void setAdBlueCost(float pfltAdBlueCost){ mfltAdBlueCost = pfltAdBlueCost; }
            public void setLubeOil(float pfltLubeOil){ mfltLubeOil = pfltLubeOil; }
            public void setLubeOilCost(float pfltLubeOilCost){ mfltLubeOilCost = pfltLubeOilCost; }
            public void setReadyToSend(boolean pblnValue){ mblnReadyToSend = pblnValue; }

            // Relationship public method
            public void setExpenseRelationship(Relation<ExpenseClaimDataRow, ExpenseDataTable.ExpenseDataRow> prExpense){

                // Set by the claim table's addRow; while null, setID changes the key without
                // notifying anyone.
                mrExpense = prExpense;
            }

            public String getRESTPayloadString(){

                // Colons, hyphens and spaces are stripped, so a value such as "12:30" becomes
                // "1230"; the same is done to the drawn time.
                String lstrDriverDateTime = mstrDate.replace(":", "").replace("-", "").replace(" ", "");
                String lstrDrawnDateTime = mstrDrawnTime.replace(":", "").replace("-", "").replace(" ", "");

                // Twelve fields joined by "|", in this order: date, comments, driver, fuel drawn,
                // fuel location, odometer, drawn time, truck, AdBlue litres and cost, lube oil and
                // its cost. The row ID and the ready-to-send flag are not sent, and a float of 0
                // is written as "0.0".
                return lstrDriverDateTime + "|" + mstrComments + "|" + mintDriverID + "|" +
                        Float.valueOf(mfltFuelDrawn).toString() + "|" + mstrFuelLocation + "|" +
                        Integer.valueOf(mintOdo).toString() + "|" + lstrDrawnDateTime + "|" +
                        mintTruckID + "|" + Float.valueOf(mfltAdBlueLitres).toString() + "|" +
                        Float.valueOf(mfltAdBlueCost).toString() + "|" + Float.valueOf(mfltLubeOil).toString() + "|" +
                        Float.valueOf(mfltLubeOilCost).toString();
            }
        }
    }

    /**
     * Maps rows of t_Expense to expense rows, registering each added row and its claim ID with the
     * relation it was built with.
     */
    public static class ExpenseDataTable extends DataTable<ExpenseDataTable.ExpenseDataRow>{

        // SQL
        private static final String SELECT_COMMAND_BY_EXPENSE_CLAIM_ID = "SELECT * FROM t_Expense WHERE fk_ExpenseClaim_in = ";

        // Relationship
        private Relation<ExpenseClaimDataTable.ExpenseClaimDataRow, ExpenseDataRow> mrExpenseClaim;

        public ExpenseDataTable(Context pcontext, Relation<ExpenseClaimDataTable.ExpenseClaimDataRow, ExpenseDataRow> prExpenseClaim){

            // The relation stored here is attached to every row passing through addRow.
            super(pcontext, ExpenseDataRow.class);

            // Store the relationship object
            mrExpenseClaim = prExpenseClaim;
        }

        public ExpenseDataRow getRowByName(String pstrName){

            for (ExpenseDataRow pdrExpense : getRows()){

                // A linear search that returns the first row whose name matches exactly, or null
                // when none does.
                if (pdrExpense.getName().equals(pstrName)){

                    return pdrExpense;
                }
            }

            // Not found
            return null;
        }

        public void fillByExpenseClaimID(int pintExpenseClaimID){

            StringBuilder lsbSQL = new StringBuilder();

            // A claim ID of 7 gives "SELECT * FROM t_Expense WHERE fk_ExpenseClaim_in = 7".
            lsbSQL.append(SELECT_COMMAND_BY_EXPENSE_CLAIM_ID).append(Integer.valueOf(pintExpenseClaimID).toString());

            fill(lsbSQL.toString());
        }

        /**
         * Filters the rows already loaded, without querying; it returns a new vector each call,
         * empty when no row matches.
         */
        public Vector<ExpenseDataRow> getRowsByExpenseClaimID(int pintExpenseClaimID){

            Vector<ExpenseDataRow> lvecReturnValue = new Vector<ExpenseDataRow>();

            for(ExpenseDataRow ldrExpenseClaimExpense : getRows()){

                if (ldrExpenseClaimExpense.getExpenseClaimID() == pintExpenseClaimID){

                    lvecReturnValue.add(ldrExpenseClaimExpense);
                }
            }

            return lvecReturnValue;
        }

        @Override
        public void setTableName(){ setTableName("Expense"); }

        /**
         * The base addRow runs first, and only then does the row get the relation and have its
         * claim ID registered through childKeyValueChanged.
         */
        @Override
        public void addRow(ExpenseDataRow pdrRow){

            // Add the row as normal
            super.addRow(pdrRow);

            // Set up the relationship to the parent
            pdrRow.setExpenseClaimRelationship(mrExpenseClaim);

            // Register the row's expense claim key with the relationship
            mrExpenseClaim.childKeyValueChanged(pdrRow, pdrRow.getExpenseClaimID());
        }

        @Override
        public void populateDataRowByREST(String[] parrValues){ }

        @Override
        public void populateDataRow(ExpenseDataRow pdrDataRow, Cursor pcurRow){

            pdrDataRow.setID(pcurRow.getInt(pcurRow.getColumnIndex("_id")));
            pdrDataRow.setAmount(pcurRow.getFloat(pcurRow.getColumnIndex("Amount_dc")));
            // Setting the claim ID here reports it to the relation only if the row already holds
            // one; otherwise just the field is set.
            pdrDataRow.setExpenseClaimID(pcurRow.getInt(pcurRow.getColumnIndex("fk_ExpenseClaim_in")));
            pdrDataRow.setName(pcurRow.getString(pcurRow.getColumnIndex("Name_tx")));
        }

        @Override
        public void populateContentValues(ContentValues pContentValues, ExpenseDataRow pdrDataRow){

            pContentValues.put("_id", pdrDataRow.getID());
            pContentValues.put("Amount_dc", pdrDataRow.getAmount());
            pContentValues.put("fk_ExpenseClaim_in", pdrDataRow.getExpenseClaimID());
            pContentValues.put("Name_tx", pdrDataRow.getName());
        }

        public static class ExpenseDataRow extends DataRow{

            // Member variables
            private String mstrName = "";
            private float msngAmount = 0.0f;
            /**
             * No initializer, so a new row has claim ID 0 until one is set.
             */
            private int mintExpenseClaimID;

            // Relationship
            private Relation<ExpenseClaimDataTable.ExpenseClaimDataRow, ExpenseDataRow> mrExpenseClaim = null;

            // Public getters
            public int getExpenseClaimID(){ return mintExpenseClaimID; }
            public String getName(){ return mstrName; }
            public float getAmount(){ return msngAmount; }

            // Public setters
            public void setExpenseClaimID(int pintExpenseClaimID){

                // If the relationship is in place, use it
                if (mrExpenseClaim != null){

                    // The relation is told before the field changes, so while it handles the call
                    // the row still holds its old claim ID.
                    mrExpenseClaim.childKeyValueChanged(this, pintExpenseClaimID);
                }

                mintExpenseClaimID = pintExpenseClaimID;
            }
            public void setName(String pstrName){ mstrName = pstrName;}
            public void setAmount(float psngAmount){ msngAmount = psngAmount; }

            // Public method for storing relationship
            public void setExpenseClaimRelationship(Relation<ExpenseClaimDataTable.ExpenseClaimDataRow, ExpenseDataRow> prExpenseClaim){

                // Set by the expense table's addRow; until then claim ID changes are not reported.
                mrExpenseClaim = prExpenseClaim;
            }

            public String getRESTPayloadString(){

                // A row named "Fuel" with amount 12.5 gives "Fuel|12.5".
                return mstrName + "|" + Float.valueOf(msngAmount).toString();
            }
        }
    }
}
