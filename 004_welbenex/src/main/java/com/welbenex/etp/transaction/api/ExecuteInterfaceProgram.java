/*
 * Ten operations on a TransactionService subtype, all with the same three inputs and no return
 * value. Arguments arrive only as an untyped Object array, so how many are expected, and of what
 * type, is fixed by implementations rather than checked by the compiler.
 */
package com.welbenex.etp.transaction.api;

public interface ExecuteInterfaceProgram extends TransactionService
{
    /**
     * The final modifiers on these abstract methods' parameters bind no implementer; Java lets an
     * implementation omit them and reassign the parameters.
     */
    public void abend(final TransactionEnvironment transactionEnv, final TransactionTags tags, final Object[] parameters);
    public void address(final TransactionEnvironment transactionEnv, final TransactionTags tags, final Object[] parameters);
    public void addressSet(final TransactionEnvironment transactionEnv, final TransactionTags tags, final Object[] parameters);
    public void assign(final TransactionEnvironment transactionEnv, final TransactionTags tags, final Object[] parameters);
    public void handleAbend(final TransactionEnvironment transactionEnv, final TransactionTags tags, final Object[] parameters);
    public void handleAid(final TransactionEnvironment transactionEnv, final TransactionTags tags, final Object[] parameters);
    public void handleCondition(final TransactionEnvironment transactionEnv, final TransactionTags tags, final Object[] parameters);
    public void ignoreCondition(final TransactionEnvironment transactionEnv, final TransactionTags tags, final Object[] parameters);
    public void popHandle(final TransactionEnvironment transactionEnv, final TransactionTags tags, final Object[] parameters);
    public void pushHandle(final TransactionEnvironment transactionEnv, final TransactionTags tags, final Object[] parameters);
}
