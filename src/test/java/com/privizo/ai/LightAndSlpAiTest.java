/*
 * Feeds generated periodic signals to the two analysers and checks what they report. Light is one
 * shared instance; it takes a camera hue series, gives a rate through getS1 and, after term, a
 * stress value through getS2. Each SlpAi instance takes 5 ms samples and gives heart and breath
 * rates and peak positions. It also reports a status and tells its listeners about rates, events
 * and a closing summary. Expected values follow from the generators' parameters.
 */
package com.privizo.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caldato.AppTest;
import com.privizo.ai.light.Light;
import com.privizo.ai.sleep.SlpAi;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LightAndSlpAiTest extends AppTest {

    /** Feeds 20 s of camera hue at 30 samples a second, beats alternating between the two periods. */
    private static Light pulse(double beatA, double beatB) {
        // Light is a single shared instance, so reset drops the previous series before a new one.
        Light light = Light.getInstance();
        light.reset();
        double phase = 0;
        for (int i = 0; i < 600; i++) {
            // The integer part of phase counts beats, so even beats advance at beatA and odd beats
            // at beatB.
            phase += 1.0 / 30 / ((int) phase % 2 == 0 ? beatA : beatB);
            light.accumulate((int) (60 + 20 * Math.sin(2 * Math.PI * phase)), 0);
        }
        return light;
    }

    @Test
    public void lightGivesPulseRateAndStressFromHueSeries() {
        Light light = pulse(60 / 72.0, 60 / 72.0);
        // A period of 60/72 s gives 72 beats a minute.
        assertEquals(72, light.getS1(), 2);
        light.term(0);
        // Read now, because the next pulse call resets and refills this same instance.
        double steady = light.getS2();

        // 0.6 s per beat: 60 / 0.6 = 100.
        assertEquals(100, pulse(0.6, 0.6).getS1(), 3);
        light.reset();
        assertEquals(0, light.getS1());

        // about the same mean rate with successive beats 100 ms apart: more variability, less stress
        light = pulse(0.78, 0.88);
        // Mean period 0.83 s gives about 72.3 a minute, so the rate matches the steady series.
        assertEquals(72, light.getS1(), 3);
        light.term(0);
        assertTrue(steady + " vs " + light.getS2(), steady > light.getS2() + 20);
    }

    /** One 5 ms sample: a narrow R spike per beat on a breathing wave. */
    private static int sample(int i, double hr, double br) {
        // A minute is 12000 samples, so a beat spans 12000/hr samples; this is the count of
        // samples since the last beat.
        double sinceBeat = (i * hr / 12000.0) % 1 * 12000.0 / hr;
        // Base 500, breathing ±200 at br per minute, and a triangle spike peaking at 2000 three
        // samples after each beat, back to zero by sample eight.
        return (int) (500 + 200 * Math.sin(2 * Math.PI * br * i / 12000.0)
                + Math.max(0, 2000 - 400 * Math.abs(sinceBeat - 3)));
    }

    @Test
    public void slpAiGivesHeartAndBreathRatesAndPeaksPerInstance() {
        SlpAi a = new SlpAi();
        SlpAi b = new SlpAi();
        // Before any sample the status is 1.
        assertEquals(1, b.getEventStatus());
        for (int i = 0; i < 200 * 60; i++) {
            a.feed(sample(i, 48, 12));
            b.feed(sample(i, 90, 20));
        }
        // 12000 samples of 5 ms make 60000 ms.
        assertEquals(60_000, a.getElapsed());
        assertEquals(0, a.getEventStatus());
        assertEquals(48, a.getHr(), 2);
        assertEquals(12, a.getBr(), 1);
        assertEquals(90, b.getHr(), 2);
        assertEquals(20, b.getBr(), 1);

        int[] beats = a.getRPosList();
        assertEquals(48, beats.length, 1);
        // Positions are in samples: at 48 a minute a beat is 12000/48 = 250.
        assertEquals(250, beats[30] - beats[29], 2);
        int[] breaths = a.getBPosList();
        assertEquals(12, breaths.length, 1);
        // At 12 breaths a minute a breath is 1000 samples.
        assertEquals(1000, breaths[6] - breaths[5], 20);

        a.release();
        assertEquals(0, a.getHr());
        assertEquals(0, a.getBr());
        assertEquals(0, a.getRPosList().length);
        assertEquals(0, a.getBPosList().length);
        // Releasing a leaves b's rate as it was.
        assertEquals(90, b.getHr(), 2);
        b.release();
    }

    @Test
    public void slpAiTellsItsListenersTheHeartRateAndAStatusChange() {
        SlpAi ai = new SlpAi();
        List<Integer> rates = new ArrayList<>();
        List<Integer> statuses = new ArrayList<>();
        List<SlpAi.SleepEvent> events = new ArrayList<>();
        List<SlpAi.SleepEvent> summaries = new ArrayList<>();
        ai.addListener(new SlpAi.SleepListener() {
            @Override
            public void onHeartRate(int heartRate) {
                rates.add(heartRate);
            }

            @Override
            public void onEvent(SlpAi.SleepEvent event) {
                events.add(event);
            }

            @Override
            public void onStatus(int status) {
                statuses.add(status);
            }

            @Override
            public void onSummary(SlpAi.SleepEvent event) {
                summaries.add(event);
            }
        });
        for (int i = 0; i < 200 * 20; i++) {
            ai.feed(sample(i, 72, 15));
        }
        assertEquals(72, ai.getHr(), 2);
        assertEquals(ai.getHr(), (int) rates.get(rates.size() - 1));
        assertEquals(Arrays.asList(0), statuses);
        assertTrue(events.isEmpty());
        assertTrue(summaries.isEmpty());

        // After 2 s of a flat signal the status changes, and the stretch before is an event.
        for (int i = 0; i < 200 * 3; i++) {
            ai.feed(500);
        }
        assertEquals(Arrays.asList(0, 1), statuses);
        // Status 0 from 0 to 22000 ms: the 20 s of signal plus the 2 s of flat signal before the
        // change.
        assertEquals("0 0-22000", text(events.get(0)));
        assertEquals(1, events.size());
        assertEquals(72, events.get(0).heartRate, 2);
        assertTrue(summaries.isEmpty());
        // At the end the whole session is the summary.
        ai.release();
        assertEquals(1, events.size());
        assertEquals(1, summaries.size());
        // The summary carries the status at release and spans all 23 s fed.
        assertEquals("1 0-23000", text(summaries.get(0)));
        assertEquals(72, summaries.get(0).heartRate, 2);
    }

    private static String text(SlpAi.SleepEvent event) {
        return event.status + " " + event.startTime + "-" + event.endTime;
    }
}
