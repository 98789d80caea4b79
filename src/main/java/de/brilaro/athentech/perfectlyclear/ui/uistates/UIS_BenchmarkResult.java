/*
 * Screen state that turns finished batch items into a benchmark report and shows it as a ranking
 * list below a top bar. The constructor evaluates the items with AthentechBenchmarkEvaluator and
 * reads the athen_mpps number from the report's evaluation group. It appends that value as a
 * localized "your device" entry to the customization's default rankings and hands both the
 * rankings and the report to a BenchmarkView. Back returns to UIS_EditCorrection with the same
 * images.
 */
package de.brilaro.athentech.perfectlyclear.ui.uistates;

import android.content.Context;
import android.view.View;

import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewTopBar;
import de.brilaro.athentech.perfectlyclear.ui.views.benchmark.AthentechBenchmarkEvaluator;
import de.brilaro.athentech.perfectlyclear.ui.views.benchmark.BenchmarkView;
import de.brilaro.athentech.perfectlyclear.ui.views.benchmark.Ranking;
import de.brilaro.lib.benchmark.BenchmarkReport;
import de.brilaro.lib.ip.ImageProcessorBatchHandler;
import de.brilaro.lib.ui.states.BasicUserInterfaceState;
import de.brilaro.lib.ui.states.SwitchingException;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;

import java.util.List;

public class UIS_BenchmarkResult extends BasicUserInterfaceState<UIController, Customization> {

    private ViewTopBar mViewTopBar;
    private BenchmarkView mBenchmarkView;
    private List<MediaStoreImageInfo> mImages;
    private BenchmarkReport mReport;
    private List<ImageProcessorBatchHandler.BatchItem> mBatchItems;

    public UIS_BenchmarkResult(UIController controller, String actionName, ViewTopBar viewTopBar,
            List<ImageProcessorBatchHandler.BatchItem> items, List<MediaStoreImageInfo> images)
            throws SwitchingException {
        super(controller, actionName, viewTopBar);
        mImages = images;
        mBatchItems = items;

        if (viewTopBar != null) {
            mViewTopBar = viewTopBar;
        }
        else {
            mViewTopBar = new ViewTopBar(mController);
            addView(mViewTopBar);
        }
        mViewTopBar.setBtnRightVisible(false);
        mViewTopBar.setBtnLeftStyle(0);
        // The left button routes to the same backward switch as the hardware back key.
        mViewTopBar.setListenerBtnLeft(new View.OnClickListener() {

            public void onClick(View v) {
                dispatchBackButtonClick();
            }
        });

        //create benchmark report
        Context ctx = controller.getContext();
        // Evaluation runs synchronously inside the constructor, before the view exists.
        AthentechBenchmarkEvaluator bm = new AthentechBenchmarkEvaluator(ctx, items);
        // The report must contain an evaluation group with an athen_mpps entry; its number becomes
        // the user's ranking value.
        mReport = bm.evaluate();

        //create ranking list
        double userVal = mReport.findFirstGroupByName("evaluation").getByName("athen_mpps")
                .getAsNumber();
        // The device entry is appended directly to the list that getDefaultRankings returns.
        List<Ranking> list = mController.getCustomization().getDefaultRankings();
        list.add(new Ranking(userVal, controller.getResources().getString(
                RWrapper.string.athentech_view_benchmark_yourdevice), true));

        //create view
        mBenchmarkView = new BenchmarkView(mContext, mController.getCustomization()
                .getConfigBenchmark());
        mBenchmarkView.updateRankings(list);
        mBenchmarkView.updateUserStats(mReport);
        // Index 0 places the benchmark view ahead of the top bar in child order.
        addView(mBenchmarkView, 0);
    }

    /**
     * Only delegates; adds no behaviour of its own.
     */
    @Override
    protected void onAppear() {
        super.onAppear();
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Reuses the shared top bar and closes its settings menu before building the next state.
        setGoingBackward(new OnSwitchState() {

            public void switchState() throws SwitchingException {
                mViewTopBar.closeSettingsMenu();
                new UIS_EditCorrection(mController,
                        "user has pressed back button", mViewTopBar, mImages, 0);
            }
        });
        return true;
    }

    /**
     * Same scheme as the batch screen: the top bar takes its measured height, and the content
     * starts at the bar's solid height.
     */
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int W = mController.getWidth();
        final int H = mController.getHeight();

        mViewTopBar.layout(0, 0, W, mViewTopBar.getMeasuredHeight());

        mBenchmarkView.layout(0, mViewTopBar.getSolidHeight(), W, H);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int W = View.MeasureSpec.getSize(widthMeasureSpec);
        final int H = View.MeasureSpec.getSize(heightMeasureSpec);

        mViewTopBar.measure(widthMeasureSpec, heightMeasureSpec);

        // The content gets the exact width and the height minus the bar's solid height. For
        // example, 1920 minus 150 is 1770.
        int wSpec = View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY);
        int hSpec = View.MeasureSpec.makeMeasureSpec(H - mViewTopBar.getSolidHeight(),
                View.MeasureSpec.EXACTLY);
        mBenchmarkView.measure(wSpec, hSpec);
    }

    public String getName() {
        return "Benchmark Screen";
    }

    @Override
    protected void release() {
    }

    @Override
    protected void releasePriorStateChange() {
        // Clears the shared top bar's listeners so they no longer reach this state after the
        // switch.
        mViewTopBar.setListenerBtnLeft(null);
        mViewTopBar.setListenerBtnRight(null);
        mViewTopBar.setSettingsMenuListener(null);
    }

}
