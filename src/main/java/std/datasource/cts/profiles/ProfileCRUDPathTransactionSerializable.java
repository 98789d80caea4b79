/*
 * Checks a path-based data source under serializable isolation, building on the inherited path
 * CRUD checks. validate runs the parent checks and validateCRUDPath, then a fixed sequence: build
 * a folder tree under "halloWelt", write and read back a random 24 KiB blob, run read, write and
 * mkdirs tasks concurrently, and finally delete the created subfolders concurrently. Each step
 * logs into the shared CTSReport and returns false on its first failure, which skips all later
 * steps. The rootPath field is set by the folder setup and read by every later step, so the setup
 * must run first. Concurrent work runs as Callable<Boolean> inner classes submitted to a fixed
 * thread pool.
 */
package std.datasource.cts.profiles;

import static std.datasource.cts.Capabilities.AvailabilityCategory.Guaranteed;
import static std.datasource.cts.Capabilities.Cap.guaranteed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import std.Lang;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSource.IsolationLevel;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathTransactionRoot;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.cts.Capabilities;
import std.datasource.cts.CompatibilityTestSuite;
import std.datasource.cts.CompatibilityTestSuite.CTSReport;

/**
 * Extends the path CRUD profile with a transactional, serializable-isolation scenario that runs
 * only when the data source guarantees path projections and a transaction root.
 */
class ProfileCRUDPathTransactionSerializable extends ProfileCRUDPath {
    /* "Cache" for the capabilities ... critical that the create is
     * ok to be re-used, if ever many or all methods ask for the
     * capabilities to verify specific DAO aspects.
     * Life Hack if needed: combine the super Capabilities with the
     * ones declared right here. */
    private       Path          rootPath;
    /**
     * Built once per instance from the parent's capabilities, then adds guaranteed path
     * mkdir/write/delete/read/transaction-root abstractions and the path and parent-path
     * projections.
     */
    private final Capabilities     mCapabilities = Capabilities.CapabilitiesBuilder.from(super.getCapabilities())
                                                                                   .addAbstraction(guaranteed(DSPathMkDir.class))
                                                                                   .addAbstraction(guaranteed(DSPathWrite.class))
                                                                                   .addAbstraction(guaranteed(DSPathDelete.class))
                                                                                   .addAbstraction(guaranteed(DSPathRead.class))
                                                                                   .addAbstraction(guaranteed(DSPathTransactionRoot.class))
                                                                                   .addProjection(guaranteed(DTParentPath.class))
                                                                                   .addProjection(guaranteed(DTPath.class))
                                                                                   .create();

    @Override
    public Capabilities getCapabilities() { return mCapabilities; }

    @Override
    public CompatibilityTestSuite.CTSReport validate(DataSource da) {
        CompatibilityTestSuite.CTSReport status = super.validate(da);
        // When the parent profile has already recorded errors, the path checks are skipped and
        // that report is returned unchanged.
        if (status.hasErrors()) return status;
        
        if (!validateCRUDPath(status, da)) return status;
        // A false result here covers both a data source without the needed capabilities and a
        // failed step, and in both cases the report gets one extra failure.
        if (!validateCRUDPathTransaction(status, da))
            status.fail("TODO @Robin implement more/better :P");
        
        return status;
    }

    protected boolean validateCRUDPathTransaction(CompatibilityTestSuite.CTSReport status, DataSource da) {
        // These are the capabilities the data source reports about itself, not this profile's
        // mCapabilities, and they are handed to every later step.
        Capabilities caps = DS.getCapabilities(da).assertOk().get();

        // Both the DTPath projection and the DSPathTransactionRoot abstraction must be guaranteed;
        // otherwise no transactional step runs.
        if (!caps.hasProjection(Guaranteed, DTPath.class)
            || !DS.getCapabilities(da).assertOk().get().hasDataSourceAbstraction(Guaranteed, DSPathTransactionRoot.class))
            return false;
        
        final IsolationLevel il = IsolationLevel.Serializable;

        status.note("\n\t### Start createSerializableTestFolderStructure ###");
        // Sets rootPath and creates halloWelt/New1/New2/file1.txt and halloWelt/New1/file2.txt,
        // which the serial and parallel steps rely on.
        if (!createSerializableTestFolderStructure(status, da, il))
            return false;
        
        status.note("\n\t### Start testAllCRUDOperationsSerially ###");
        // Writes halloWelt/blob.bin, which the parallel read tasks later read.
        if (!testAllCRUDOperationsSerially(caps, status, da, il))
            return false;

        // All three callables share the same status report while running at the same time.
        Callable<Boolean> testReadOperationsParallelCallable = () -> { if(!testReadOperationsParallel(caps, status, da, il))   return false; return true;  };
        Callable<Boolean> testWriteOperationsParallelCallable = () -> { if(!testWriteOperationsParallel(caps, status, da, il)) return false; return true; };
        Callable<Boolean> testMkdirsOperationsParallelCallable = () -> { if(!testMkdirsOperationsParallel(caps, status, da, il)) return false; return true; };
        
        // test parallel read/write/mkdirs operations
        status.note("\n\t### Start parallel (testReadOperationsParallel | testWriteOperationsParallel | testMkdirsOperationsParallel) ###");
        // Each of the three tests starts its own pool of three tasks, so up to nine data source
        // calls can overlap.
        if(!runBooleanCallableFuture(testReadOperationsParallelCallable, testWriteOperationsParallelCallable, testMkdirsOperationsParallelCallable)) {
        	return false;
        }

        
        status.note("\n\t### Start testDeleteOperationsParallel ###");
        // Runs only after the parallel phase, because it deletes the subtestroot0..2 folders that
        // the mkdirs tasks create.
        if(!testDeleteOperationsParallel(caps, status, da, il)) {
        	return false;
        }
        
        
        return true;
    }

    private boolean testDeleteOperationsParallel(Capabilities caps, CTSReport status, DataSource da, IsolationLevel il) {
    	DeleteRunnableTest[] dds = new ProfileCRUDPathTransactionSerializable.DeleteRunnableTest[3];
    	for (int i = 0; i < dds.length; i++) {
    		// Same child names as the mkdirs test, e.g. halloWelt/subtestroot0 for i = 0.
    		dds[i] = new DeleteRunnableTest(status, da, il, Path.createChild(rootPath, "subtestroot"+i));
    	}
    	
    	return runBooleanCallableFuture(dds);
	}

    private boolean testMkdirsOperationsParallel(Capabilities caps, CTSReport status, DataSource da, IsolationLevel il) {
    	MkdirsRunnableTest[] mrt = new ProfileCRUDPathTransactionSerializable.MkdirsRunnableTest[3];
    	for (int i = 0; i < mrt.length; i++) {
    		mrt[i] = new MkdirsRunnableTest(status, da, il, Path.createChild(rootPath, "subtestroot"+i));
    	}
    	
    	return runBooleanCallableFuture(mrt);
	}

    private boolean testReadOperationsParallel(Capabilities caps, CTSReport status, DataSource da, IsolationLevel il) {
        // Every reader targets the blob written by testAllCRUDOperationsSerially.
        Path file = Path.createChild(rootPath, "blob.bin");
    	ReadRunnableTest[] rs = new ReadRunnableTest[3];
    	for (int i = 0; i < rs.length; i++) {
    		rs[i] = new ReadRunnableTest(status, da, il, file);
    	}
    	
    	return runBooleanCallableFuture(rs);
	}

    private boolean testWriteOperationsParallel(Capabilities caps, CTSReport status, DataSource da, IsolationLevel il) {
        // Resolves to the same file1.txt that the setup created under halloWelt/New1/New2, and all
        // three writers target it, so the content left at the end depends on which write finishes
        // last.
        Path file = Path.create(da.getId(),"halloWelt","New1","New2","file1.txt");
    	WriteRunnableTest[] wrts = new ProfileCRUDPathTransactionSerializable.WriteRunnableTest[3];
    	for (int i = 0; i < wrts.length; i++) {
    		wrts[i] = new WriteRunnableTest(status, da, il, file);
    	}
    	
    	return runBooleanCallableFuture(wrts);
	}
    
    /**
     * Each call makes a new 8-thread pool, so up to eight tasks run at once. Futures are awaited
     * in HashSet order, not submission order, and the first false result, interrupt or task
     * exception returns false without waiting for the remaining futures.
     */
    private boolean runBooleanCallableFuture(Callable<Boolean>... callables) {
    	 // The pool is shut down once all tasks are submitted, so its threads end when the tasks finish.
    	 ExecutorService es = Executors.newFixedThreadPool(8);
    	 Set<Future<Boolean>> futures = new HashSet<>();
    	 for (int i = 0; i < callables.length; i++) {
    		 futures.add(es.submit(callables[i]));
    	 }
    	 es.shutdown();
    	 for (Future<Boolean> future : futures) {
			// Task exceptions surface here as ExecutionException and count as a failure, like a
			// false result.
			boolean v = true;
			try {
				v = future.get();
			} catch (InterruptedException e) {
				return false;
			} catch (ExecutionException e) {
				return false;
			}
			if(!v) {
				return false;
			}
		}
    	 
    	 return true;
	}
	

	/** test on serializable DataSource*/
    private boolean testAllCRUDOperationsSerially(Capabilities caps, CTSReport status, DataSource da, IsolationLevel il) {

        // 24 * 1024 = 24576 random bytes, large enough to cover more than a trivial write.
        final byte[] dataToWrite = gen(24 * 1024);
        Path bigg = Path.createChild(rootPath, "blob.bin");

        {
            // Writing from an input stream returns the number of bytes stored, which must equal
            // all 24576 bytes.
            Result<Long, DSErr> w = DS.transfer(da, il, bigg, new ByteArrayInputStream(dataToWrite));
            status.note(Lang.formatDebug("Write data to: {} Status: {}", bigg.toString(), (w.isOk() ? "Correct" : "Error")));
            if (w.hasErr()) {
                status.fail("failed to write test file", w.getErr());
                return false;
            } else if (w.get() != dataToWrite.length) {
                status.fail("failed to write test file properly: " + w.get() + " vs " + dataToWrite.length);
                return false;
            }
        }

        // just TRY to QUERY ....
        {
            // Fetches the DTO of the root folder and checks it against the data source's declared
            // projections via the inherited validateDTOContract.
            Result<DTO, DSErr> wDTO = DS.get(da,rootPath);
            status.note(Lang.formatDebug("Get dto from: {} Status: {}", bigg.toString(), (wDTO.isOk() ? "Correct" : "Error")));
            if(wDTO.hasErr()) {
                status.fail("failed to read blob dto after creation", wDTO.getErr());
                return false;
            }
            validateDTOContract(status, caps, wDTO.get());
        }

        final ByteArrayOutputStream dataRead = new ByteArrayOutputStream();
        {
            // The same transfer call with an output stream reads the file back, and its count must
            // also be 24576.
            Result<Long, DSErr> w = DS.transfer(da, il, bigg, dataRead);
            status.note(Lang.formatDebug("Read data from: {} \t\tStatus: {}", bigg.toString(), (w.isOk() ? "Correct" : "Error")));
            if (w.hasErr()) {
                status.fail("failed to read test file", w.getErr());
                return false;
            } else if (w.get() != dataToWrite.length) {
                status.fail(Lang.formatDebug("failed to read test file properly: {} vs {}",
                                             w.get(), dataToWrite.length));
                return false;
            }
        }

        // Equal lengths can still hide altered bytes, so the contents are compared in full.
        if (!Arrays.equals(dataRead.toByteArray(), dataToWrite)) {
            status.fail(Lang.formatDebug("the test data has been corrupted. Unable to read exact data"));
            return false;
        }

        return true;
    }

    /** As used by other methods to ~create a sound basis :) */
    private boolean createSerializableTestFolderStructure(CTSReport status, DataSource da, IsolationLevel il) {
    	// DO NOT CHANGE, other threads use same values !!!!
    	Path root = Path.create(da.getId(),"halloWelt");
    	// Stored before any data source call because every later step builds its paths from
    	// rootPath.
    	rootPath = root;
        Result<None, DSErr> wRoot;
        Path folder = Path.create(da.getId(),"halloWelt","New1","New2");
        // The file sits inside the New2 folder created by mkdirs below, and file2 sits one level
        // higher in New1.
        Path file = Path.create(da.getId(),"halloWelt","New1","New2","file1.txt");
        Path file2 = Path.create(da.getId(),"halloWelt","New1","file2.txt");
        Result<None, DSErr> wMkDir;
        Result<Long, DSErr> wContent;
        Result<Long, DSErr> wContent2;
        final byte[] contentToWrite = "This is the text content".getBytes();

        {
            // Registers halloWelt as a transaction root at the given isolation level before
            // anything is created under it.
            wRoot = DS.addRoot(da,il,root);
            status.note(Lang.formatDebug("Add new root: {} Status: {}", root.toString(), (wRoot.isOk() ? "Correct" : "Error")));
            if (wRoot.hasErr()) {
                status.fail("failed to add root", wRoot.getErr());
                return false;
            }
        }

        {
            // A single call for the nested New1/New2 path, run before either file is written into
            // it.
            wMkDir = DS.mkdirs(da, folder);
            status.note(Lang.formatDebug("Mkdir: {} Status: {}", folder.toString(), (wMkDir.isOk() ? "Correct" : "Error")));
            if (wMkDir.hasErr()) {
                status.fail("failed to create dir", wMkDir.getErr());
                return false;
            }
        }

        {
            // The written byte count is not compared here, only the error state.
            wContent = DS.transfer(da,il,file, new ByteArrayInputStream(contentToWrite));
            status.note(Lang.formatDebug("Write content to: {} Status: {}", file.toString(), (wContent.isOk() ? "Correct" : "Error")));
            if (wContent.hasErr()) {
                status.fail("failed to write content", wContent.getErr());
                return false;
            }
        }

        {
            wContent2 = DS.transfer(da,il,file2, new ByteArrayInputStream(contentToWrite));
            status.note(Lang.formatDebug("Write content to: {} Status: {}", file2.toString(), (wContent2.isOk() ? "Correct" : "Error")));
            if (wContent2.hasErr()) {
                status.fail("failed to write content", wContent2.getErr());
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * An unseeded Random gives different content on each run, so the blob test cannot pass by
     * matching data left over from an earlier run.
     */
    private byte[] gen(int length) {
        byte[] b = new byte[length];
        new Random().nextBytes(b);
        return b;
    }
    
    /**
     * Holds the shared report, data source, isolation level and target path for the concurrent
     * tasks, and is a non-static inner class, so each task instance belongs to a profile instance.
     */
    class VFSRunnableTest {
    	CTSReport status;
    	DataSource da;
    	IsolationLevel il;
    	Path file;
    	
		public VFSRunnableTest(CTSReport status, DataSource da, IsolationLevel il, Path file) {
			super();
			this.status = status;
			this.da = da;
			this.il = il;
			this.file = file;
		}    	
    }
    
    class WriteRunnableTest extends VFSRunnableTest implements Callable<Boolean> {

		public WriteRunnableTest(CTSReport status, DataSource da, IsolationLevel il, Path file) {
			super(status, da, il, file);
		}

		@Override
		public Boolean call() throws Exception {
			// Appending the worker thread's name makes each writer's content distinct.
			final byte[] contentToWrite = ("This is the text content. " + Thread.currentThread().getName()).getBytes();
	        Result<Long, DSErr> wContent = DS.transfer(da, il, file, new ByteArrayInputStream(contentToWrite));
	        status.note(Lang.formatDebug("Write content to: {}, Status: {}, Date: {}", file.toString(), (wContent.isOk() ? "Correct" : "Error"), new Date().toString()));
	        if (wContent.hasErr()) {
	            status.fail("failed to write content", wContent.getErr());
	            return false;
	        }
			return true;
		}
    }
    
    /**
     * Reads the whole file into memory and counts only a transfer error as failure; the byte count
     * and content are not compared.
     */
    class ReadRunnableTest extends VFSRunnableTest implements Callable<Boolean> {

		public ReadRunnableTest(CTSReport status, DataSource da, IsolationLevel il, Path file) {
			super(status, da, il, file);
		}

		@Override
		public Boolean call() throws Exception {
			final ByteArrayOutputStream dataRead = new ByteArrayOutputStream();
			Result<Long, DSErr> w = DS.transfer(da,il,file,dataRead);
			status.note(Lang.formatDebug("Read data from: {}, Status: {}, Date: {}", file.toString(), (w.isOk() ? "Correct" : "Error"), new Date().toString()));
			if (w.hasErr()) {
                status.fail("failed "+Thread.currentThread().getName().toString(), w.getErr());
                return false;
            }
			return true;
		}
    	
    }
    
    class MkdirsRunnableTest extends VFSRunnableTest implements Callable<Boolean> {

		public MkdirsRunnableTest(CTSReport status, DataSource da, IsolationLevel il, Path file) {
			super(status, da, il, file);
		}

		@Override
		public Boolean call() throws Exception {
			// DS.mkdirs takes no isolation level, so il is stored but not used by this task.
			Result<None, DSErr> w = DS.mkdirs(da, file);
            status.note(Lang.formatDebug("Mkdir: {} Status: {}", file.toString(), (w.isOk() ? "Correct" : "Error")));
            if (w.hasErr()) {
                status.fail("failed to create dir", w.getErr());
                return false;
            }
			return true;
		}
    }

    class DeleteRunnableTest extends VFSRunnableTest implements Callable<Boolean> {
    	
		public DeleteRunnableTest(CTSReport status, DataSource da, IsolationLevel il, Path file) {
			super(status, da, il, file);
		}

		@Override
		public Boolean call() throws Exception {
			// Each task deletes its own subtestroot folder, so the three deletes never share a
			// path.
			Result<None, DSErr> w = DS.delete(da, file);
            status.note(Lang.formatDebug("Delete: {} Status: {}", file.toString(), (w.isOk() ? "Correct" : "Error")));
            if (w.hasErr()) {
                status.fail("failed to delete test directory", w.getErr());
                return false;
            }
			return true;
		}
    }
}
