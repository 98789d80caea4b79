/*
 * A compatibility-test profile that extends the read profile with checks for creating directories,
 * writing, overwriting and deleting through path-like Ids. validate runs the parent's checks first
 * and only when they pass runs validateCRUDWithPathIds, a fixed script against a folder named
 * "test". The script returns false at the first failed step after recording it on the report,
 * while validateDTOContract findings are recorded without stopping it. Steps must stay in order
 * because each depends on the state earlier steps left behind, and contains and gen supply listing
 * lookups and random payloads.
 */
package std.datasource.cts.profiles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import std.Err;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdMkDir;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.cts.Capabilities;
import std.datasource.cts.CompatibilityTestSuite;

/**
 * features:
 *  - allows to read, write and nest pathed data tree
 */
public class ProfileCRUDPathId extends ProfileRead {

    /**
     * Starts from the parent profile's capabilities and adds the write, mkdir, delete and path
     * abstractions plus the path projections, all marked guaranteed.
     */
    private final Capabilities mCapabilities = Capabilities.CapabilitiesBuilder.from(super.getCapabilities())
            .addAbstraction(Capabilities.Cap.guaranteed(DSIdMkDir.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIdWrite.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIdDelete.class))

            .addAbstraction(Capabilities.Cap.guaranteed(DSPathId.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathId.class))

            .addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
            .addProjection(Capabilities.Cap.guaranteed(DTPath.class))
            .create();

    @Override
    public Capabilities getCapabilities() {
        // Returns the extended set instead of the parent's, so callers see the write and path
        // capabilities this profile tests.
        return mCapabilities;
    }

    @Override
    public CompatibilityTestSuite.CTSReport validate(DataSource ds) {
        CompatibilityTestSuite.CTSReport r = super.validate(ds);
        // CRUD checks are skipped when the read checks already failed, since they rely on reading
        // working.
        if (r.hasErrors()) return r;

        // The boolean result is not used here; every failure is already recorded in r.
        validateCRUDWithPathIds(r, ds);

        return r;
    }

    protected boolean validateCRUDWithPathIds(CompatibilityTestSuite.CTSReport r, DataSource ds) {
        // These capabilities are passed to each validateDTOContract call below.
        Capabilities cap = DS.getCapabilities(ds).assertOk().get();
        // Every transfer in this script uses no isolation.
        DataSource.IsolationLevel il = DataSource.IsolationLevel.None;

        // A fixed name, so each run reuses and first purges the same folder.
        Id testFolderId = Id.create(ds, "test");

        {//purge the old test folder in case it exists
            // Clears leftovers from an earlier run; a failure here aborts, so deleting a folder
            // that may not exist is expected to succeed.
            Result<None, DSErr> rOp = DS.delete(ds, testFolderId);
            if (rOp.hasErr()) {
                r.fail("failed to delete test directory", rOp.getErr());
                return false;
            }
        }

        {//create if necessary
            Result<None, DSErr> rOp = DS.mkdirs(ds, testFolderId);
            if (rOp.hasErr()) {
                r.fail("failed to mkdirs test directory", rOp.getErr());
                return false;
            }
        }

        //check the dtdo properties of the test dir
        {
            // Checks the freshly created directory's DTO before anything is written into it.
            Result<DTO, DSErr> rOp = DS.get(ds, testFolderId);
            if (rOp.hasErr()) {
                r.fail("failed to read test directory DTO after mkdirs", rOp.getErr());
                return false;
            }

            validateDTOContract(r, cap, rOp.get());
        }

        // 24576 bytes of random data, so the later byte comparison cannot be satisfied by constant
        // content.
        byte[] testData = gen(24576);
        Id testId = Id.createChild(testFolderId, "blob.bin");

        {//write test data
            Result<Long, DSErr> rOp = DS.transfer(ds, il, testId, new ByteArrayInputStream(testData));
            if (rOp.hasErr()) {
                r.fail("failed to write test file", rOp.getErr());
                return false;
            }

            // transfer reports the number of bytes moved, which must equal 24576.
            if (rOp.get() != testData.length) {
                r.fail("failed to write test file properly: "+rOp.get()+" vs "+testData.length);
                return false;
            }
        }

        //check the dtdo properties of the test in folder
        {
            // Fetches the folder's DTO again now that it holds a child and checks it against the
            // same contract.
            Result<DTO, DSErr> rOp = DS.get(ds, testFolderId);
            if (rOp.hasErr()) {
                r.fail("failed to read blob dto after creation", rOp.getErr());
                return false;
            }

            validateDTOContract(r, cap, rOp.get());
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        {//read test data
            // baos is reused by the read after the no-op mkdirs, so it accumulates both reads.
            Result<Long, DSErr> rOp = DS.transfer(ds, il, testId, baos);
            if (rOp.hasErr()) {
                r.fail("failed to read test file", rOp.getErr());
                return false;
            }

            if (rOp.get() != testData.length) {
                r.fail("failed to read test file properly: "+rOp.get()+" vs "+testData.length);
                return false;
            }

            byte[] outcomeBytes = baos.toByteArray();
            // The byte-for-byte comparison catches truncation or corruption that a matching count
            // would miss.
            if (!Arrays.equals(outcomeBytes, testData)) {
                r.fail("the test data has been corrupted. Unable to read exact data");
                return false;
            }
        }

        {//listing parent on new folder must yield the folder
            // getParent().get() expects the test folder Id to have a parent.
            Result<List<DTO>, DSErr> rOp = DS.list(ds, testFolderId.getParent().get());
            if (rOp.hasErr()) {
                r.fail("fail to list parent of test folder");
                return false;
            }

            if (!contains(rOp.get(), testFolderId)) {
                r.fail("new test folder does not exit under the parent: "+testFolderId);
                return false;
            }
        }

        {//listing folder must contain a new file
            Result<List<DTO>, DSErr> rOp = DS.list(ds, testFolderId);
            if (rOp.hasErr()) {
                r.fail("fail to list test folder");
                return false;
            }

            if (!contains(rOp.get(), testId)) {
                r.fail("new file does not exist in test: "+testId);
                return false;
            }
        }

        {//listing on a file must yield empty list
            Result<List<DTO>, DSErr> rOp = DS.list(ds, testId);
            // Either an error or a non-empty list counts as a violation; the inner branches only
            // choose which detail goes into the message.
            if (!rOp.isOk() || (rOp.get().size()) != 0) {
                if (!rOp.isOk())
                    r.fail("violating generic contract: listing on a blob must return an empty list. Instead got "+rOp.getErr());
                else if (rOp.get().size() > 0)
                    r.fail("violating generic contract: listing on a blob must return an empty list. Instead got "+rOp.get());
                return false;
            }
        }

        {//create the dir on the existing test dir -> no change
            // mkdirs on an existing directory must succeed and leave its contents intact, which
            // the next read confirms.
            Result<None, DSErr> rOp = DS.mkdirs(ds, testFolderId);
            if (rOp.hasErr()) {
                r.fail("failed to mkdirs on the existing test directory", rOp.getErr());
                return false;
            }
        }

        {//read test data after dir create
            // Only the byte count is checked here, so the extra bytes appended to the shared baos
            // do not affect the result.
            Result<Long, DSErr> rOp = DS.transfer(ds, il, testId, baos);
            if (rOp.hasErr()) {
                r.fail("failed to read test after mkdirs-noop", rOp.getErr());
                return false;
            }

            if (rOp.get() != testData.length) {
                r.fail("failed to read test file after mkdirs-noop properly: "+rOp.get()+" vs "+testData.length);
                return false;
            }
        }

        //try creating a directory on an existing file
        {//create a dir over a file -> no error, file gone (blob)
            // mkdirs over an existing blob must succeed by replacing the blob with a directory.
            Result<None, DSErr> rOp = DS.mkdirs(ds, testId);
            if (rOp.hasErr()) {
                r.fail("failed to create a directory on a blob. The blob should just be deleted. "+rOp.getErr());
                return false;
            }
        }

        {//read test data after dir create
            Result<Long, DSErr> rOp = DS.transfer(ds, il, testId, baos);
            if (rOp.isOk()) {
                r.fail("failed to mkdirs on an existing file. The blob is still accessible having " + rOp.get() + " bytes");
                return false;
            }

            // Any error other than ResourceNotFound fails, so a source that reports the replaced
            // blob with a different error type does not pass.
            if (rOp.getErr().getType() != DSErr.DSErrType.ResourceNotFound) {
                r.fail("failed to mkdirs on an existing file. Reading the blob should return ResourceNotFound but returns " + rOp.getErr().getType(), rOp.getErr());
                return false;
            }
        }


        //try overwriting the test dir with a blob
        byte[] testData2 = gen(25600);

        {//write a test over a test dir
            // Writing a blob over the directory, which now contains the blob.bin subdirectory,
            // must replace the whole directory.
            Result<Long, DSErr> rOp = DS.transfer(ds, il, testFolderId, new ByteArrayInputStream(testData2));
            if (rOp.hasErr()) {
                r.fail("failed to write test file over test dir. The test dir should be removed", rOp.getErr());
                return false;
            }

            if (rOp.get() != testData2.length) {
                r.fail("failed to write test file properly as test dir: "+rOp.get()+" vs "+testData2.length);
                return false;
            }
        }

        //check the dtdo properties of the test blob
        {
            Result<DTO, DSErr> rOp = DS.get(ds, testFolderId);
            if (rOp.hasErr()) {
                r.fail("failed to read blob dto after creation", rOp.getErr());
                return false;
            }

            validateDTOContract(r, cap, rOp.get());
        }

        {//read test data
            // A fresh buffer, so the comparison below sees only this read and not the bytes left
            // in baos.
            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
            Result<Long, DSErr> rOp = DS.transfer(ds, il, testFolderId, baos2);
            if (rOp.hasErr()) {
                r.fail("failed to read test file from overwritten folder", rOp.getErr());
                return false;
            }

            // The payload is 25600 bytes, unlike the 24576-byte first payload, so reading stale
            // data from the earlier write shows up as a length mismatch.
            if (rOp.get() != testData2.length) {
                r.fail("failed to read test file properly from overwritten folder: "+rOp.get()+" vs "+testData2.length);
                return false;
            }

            byte[] outcomeBytes = baos2.toByteArray();
            if (!Arrays.equals(outcomeBytes, testData2)) {
                r.fail("the test data has been corrupted. Unable to read exact data from overwritten folder");
                return false;
            }
        }


        // Reaching here means every step passed.
        return true;
    }

    protected boolean contains(List<DTO> dtos, Id id) {
        for (DTO dto : dtos) {
            // Matches on the DTId value with equals; assertOk is applied to every listed DTO
            // before its Id is compared.
            if (dto.getAbstraction(DTId.class).assertOk().get().getValue().equals(id))
                return true;
        }

        // Also returned for an empty list.
        return false;
    }

    private byte[] gen(int amount) {
        byte[] data = new byte[amount];
        // Unseeded, so each run writes different data.
        Random r = new Random();
        r.nextBytes(data);
        return data;
    }
}
