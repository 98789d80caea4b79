/*
 * Checks that a data source can hand out all its entries in one pass. run creates a report for the
 * profile and passes it to testIteration. testIteration asks withEntries for every abstraction
 * with no filter or sorting, and collects each DTO into a list through VFS.forEach. It then notes
 * the entry count on success or records the error as a failure.
 */
package std.vfs.cts;

import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Result;
import std.vfs.DSErr;
import std.vfs.DTO;
import std.vfs.DataSource;
import std.vfs.DataSource.FilterBuilder;
import std.vfs.DataSource.ProjectionBuilder;
import std.vfs.DataSource.SortingBuilder;
import std.vfs.VFS;
import std.vfs.cts.CompatibilityTestSuite.CTSProfile;
import std.vfs.cts.CompatibilityTestSuite.CTSReport;
import std.vfs.cts.CompatibilityTestSuite.CTSTest;

class ValidatorDatabase implements CTSTest {
	@Override
	public CTSReport run(CTSProfile profile, DataSource vfs) {
		CTSReport report = new CTSReport(profile);
		testIteration(report, vfs);
		return report;
	}

	protected void testIteration(CTSReport report, DataSource vfs) {
		@SuppressWarnings("unchecked") Result<List<DTO>, DSErr> rEntries = (Result<List<DTO>, DSErr>)  vfs.withEntries(
				ProjectionBuilder.all(),
				FilterBuilder.none(),
				SortingBuilder.none(),
				it -> {
					List<DTO> entries=new ArrayList<DTO>();
					Result<None,DSErr> rEach=VFS.forEach(VFS.WhenError.fail(), it,dto->entries.add(dto));
					// Success yields the collected list, while an iteration error is passed
					// through unchanged so it reaches the failure branch below.
					return rEach.matchR(ok->Result.ok(entries),err->Result.err(err));
				}
		);
		if (rEntries == null) throw new RuntimeException("withEntries returned null");
		if (rEntries.isOk()) {
			report.note("iterated over " + rEntries.get().size() + " children");
		} else {
			report.fail("failed to iterate over all children", rEntries.getErr());
		}
	}
}
