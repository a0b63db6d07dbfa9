/*
 * Refreshes a layout and, before the layout itself is updated, makes sure every card template it
 * links to exists locally and is persisted. Templates flagged as shells are refreshed in parallel
 * on the background executor, and a latch makes processDependencies wait until each of them has
 * finished. Any failure recorded by those tasks is rethrown, so the layout update is abandoned.
 */
package com.adobe.dpspubs.inspire.operation.refresh;

import com.adobe.dpspubs.inspire.model.CardTemplate;
import com.adobe.dpspubs.inspire.model.Layout;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.vo.CardTemplateDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LayoutDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LinkDescriptor;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.exceptions.OperationException;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class LayoutRefreshOperation extends EntityRefreshOperation
{
    @Inject BackgroundExecutor _executor;
    @Inject EntityFactory _entityFactory;

    private final Layout _layout;
    /**
     * Written by the background refresh tasks and read after the latch is released; when several
     * tasks fail, the last value written is the one thrown.
     */
    private Exception _exception;

    public LayoutRefreshOperation(Layout entity)
    {
        super(entity);

        _layout = entity;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {
        final LayoutDescriptor desc = (LayoutDescriptor)newDesc;

        // A layout with no cardTemplates link skips all template work.
        final LinkDescriptor link = desc.links.get("cardTemplates");
        if (link != null)
        {
            final List<CardTemplateDescriptor> cardTemplateDescriptors = (List) link.otherData.get("cardTemplates");

            // The latch starts at one count per template, and every template removes exactly one,
            // either at once below or in its task's finally. For example, three templates with one
            // shell release await after two immediate count-downs and the shell task's own.
            final CountDownLatch latch = new CountDownLatch(cardTemplateDescriptors.size());
            for (CardTemplateDescriptor cardTemplateDescriptor : cardTemplateDescriptors)
            {
                CardTemplate cardTemplate = _entityFactory.getOrCreateCardTemplate(cardTemplateDescriptor);

                // the CardTemplate has to be committed at this point, because shell
                // templates are refreshed below
                cardTemplate.persist();

                if (cardTemplate.isShell())
                {
                    _executor.execute(refreshCardTemplate(cardTemplate, latch));
                }else {
                    latch.countDown();
                }
            }

            // Blocks this operation's thread until all shell refreshes finish; an empty template
            // list gives a zero count and returns at once.
            latch.await();

            // make sure that if any of the CardTemplate updates puked they'd bubble up a
            // failure here, rather than continuing to mark the Layout as a shell that has been
            // refreshed
            if (_exception != null)
            {
                throw _exception;
            }
        }
    }

    private Runnable refreshCardTemplate(final CardTemplate cardTemplate, final CountDownLatch latch)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Starts the template's own refresh operation and waits for it; any end state
                    // other than COMPLETED is recorded as a failure.
                    EntityRefreshOperation op = cardTemplate.refresh();
                    op.waitForCompletion();
                    if (!op.getState().equals(OperationState.COMPLETED))
                    {
                        _exception = new Exception("Failed to refresh CardTemplate");
                    }
                }
                catch (InterruptedException e)
                {
                    _exception = new Exception("CardTemplate update was interrupted", e);
                }
                catch (OperationException e)
                {
                    _exception = new Exception("CardTemplate update didn't start correctly", e);
                }
                finally
                {
                    // Counting down in finally releases the latch for this template whether its
                    // refresh succeeded, failed or threw.
                    latch.countDown();
                }
            }
        };
    }

    @Override
    public String getThreadDescription()
    {
        return _layout.toString();
    }
}
