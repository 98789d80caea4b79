/*
 * Shows a PanelBatchItemStatusOverView as the dialog's content, passing it the benchmark config.
 * The panel's close button is wired to dismiss the dialog, and setStats hands a batch list to the
 * panel so it can build its per-item results.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.benchmark;

import android.content.Context;
import android.view.View;

import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.athentech.perfectlyclear.ui.dialogs.DialogSimpleFrame;
import de.brilaro.lib.ip.ImageProcessorBatchHandler;

import java.util.List;

public class DialogResultOverView extends DialogSimpleFrame{
    protected PanelBatchItemStatusOverView mView;

    public DialogResultOverView(Context context, Customization.ConfigViewBenchmark config) {
        super(context, config.colorWOWDialogBorder);
        mView = new PanelBatchItemStatusOverView(context, config);
        mView.setCloseOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContent(mView);
    }

    /**
     * Each call appends result boxes, because setBatchItems does not clear earlier ones.
     */
    public void setStats(List<ImageProcessorBatchHandler.BatchItem>batchPool){
        mView.setBatchItems(batchPool);

    }
}
