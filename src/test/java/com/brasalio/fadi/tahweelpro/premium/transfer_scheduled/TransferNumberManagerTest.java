package com.brasalio.fadi.tahweelpro.premium.transfer_scheduled;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransferNumberManagerTest {

    @Test
    public void savedNumbersSurviveANewManagerNewestFirst() {
        TransferNumberManager store = new TransferNumberManager(RuntimeEnvironment.getApplication());
        TransferNumber first = new TransferNumber("0933000001", "100", TransferNumber.TransferType.CASH, "a", false);
        store.addNumber(first);
        store.addNumber(new TransferNumber("0944000002", "200", TransferNumber.TransferType.PREPAID, "b", true));
        first.setValue("150");
        store.updateNumber(first);

        List<TransferNumber> read = new TransferNumberManager(RuntimeEnvironment.getApplication()).getNumbersSorted();
        assertEquals(2, read.size());
        assertEquals("0944000002", read.get(0).getPhone());
        assertEquals(TransferNumber.TransferType.PREPAID, read.get(0).getType());
        assertEquals("150", read.get(1).getValue());

        store.deleteNumber(read.get(1).getId());
        assertEquals(1, store.getCount());
        store.deleteAll();
        assertEquals(0, store.getCount());
    }
}
