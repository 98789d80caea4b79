/*
 * Adapts a keyspace to Serializable values through the StoreSerializableRead and
 * StoreSerializableWrite stages, using no object pool and no copying.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.stages.StoreSerializableRead;
import de.brilaro.keyvalue.stages.StoreSerializableWrite;

import java.io.Serializable;

public class TypedKeyspaceSerializable<Type extends Serializable> extends AbsTypedKeyspace<IKey, Type> {

    public TypedKeyspaceSerializable(IKeyspace keyspace) {
        super(keyspace);
    }

    public TypedKeyspaceSerializable(String name, IKeyspace keyspace) {
        super(name, keyspace);
    }

    public TypedKeyspaceSerializable(IKeyspace keyspace, ListeningExecutorService readService, ListeningExecutorService writeService) {
        super(keyspace, readService, writeService);
    }

    @Override
    protected ICustomTransactionStage<IReadContext, Type> createReadStage(IKey iKey, KeyedObjectPool<IKey, Type> objectPool) {
        // The key and pool are not passed to the stage, so reads here never borrow from a pool.
        return new StoreSerializableRead<Type>();
    }

    @Override
    protected ICustomTransactionStage<IWriteContext, Void> createWriteStage(IKey iKey, Type object) {
        // The object to store is handed to the write stage as it is.
        return new StoreSerializableWrite(object);
    }

    @Override
    protected Type prepareDefaultValue(IKey iKey, Type object, KeyedObjectPool<IKey, Type> objectPool) throws Throwable {
        // The default value comes back as the same reference with no copy, so later changes to a
        // mutable object stay visible through it.
        return object;
    }
}
