// Stand-in for Amazon's In-App Purchasing API v1, which no registry serves: the dates a
// subscription runs; the end date is null while it runs.
package com.amazon.inapp.purchasing;

import java.util.Date;

public final class SubscriptionPeriod {

    private final Date startDate;
    private final Date endDate;

    public SubscriptionPeriod(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
