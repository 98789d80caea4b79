/*
 * Adapts a keyspace to String values through StoreStringRead and StoreStringWrite, with no pooling
 * and no copying.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.stages.StoreStringRead;
import de.brilaro.keyvalue.stages.StoreStringWrite;

public class TypedKeyspaceString extends AbsTypedKeyspace<IKey, String> {

    public TypedKeyspaceString(IKeyspace keyspace) {
        super(keyspace);
    }

    public TypedKeyspaceString(String name, IKeyspace keyspace) {
        super(name, keyspace);
    }

    public TypedKeyspaceString(IKeyspace keyspace, ListeningExecutorService readService, ListeningExecutorService writeService) {
        super(keyspace, readService, writeService);
    }

    @Override
    protected ICustomTransactionStage<IReadContext, String> createReadStage(IKey iKey, KeyedObjectPool<IKey, String> keyStringKeyedObjectPool) {
        // The key and pool argument are ignored; each read gets a new StoreStringRead stage.
        return new StoreStringRead();
    }

    @Override
    protected ICustomTransactionStage<IWriteContext, Void> createWriteStage(IKey iKey, String s) {
        // The string is handed to the write stage unchanged.
        return new StoreStringWrite(s);
    }

    @Override
    protected String prepareDefaultValue(IKey iKey, String s, KeyedObjectPool<IKey, String> keyStringKeyedObjectPool) throws Throwable {
        // Strings are immutable, so returning the same reference serves as a copy and needs no
        // pool.
        return s;
    }
}
