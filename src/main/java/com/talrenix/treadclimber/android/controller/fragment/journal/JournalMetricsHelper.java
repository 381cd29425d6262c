/*
 * Turns a list of workouts into one number for a metric. Totals go through sum, and averages go
 * through average, which returns 0 for an empty list. The best fitness score is a running maximum
 * that starts at 0. The kilometre versions scale the mile result by Constants.KILOMETERS_FACTOR.
 * The Value interface lets each metric pass in only the per-workout number it adds up.
 */
package com.talrenix.treadclimber.android.controller.fragment.journal;

import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.Util;

import java.util.List;

/**
 * One journal bar: the value of a metric over the workouts of a day or a month. Totals add up,
 * averages average the workouts, and no workouts give 0.
 */
public class JournalMetricsHelper {

    /**
     * Pulls the number for one metric out of one workout.
     */
    private interface Value {
        double of(Workout workout);
    }

    /**
     * An empty list gives 0.
     */
    private static double sum(List<Workout> workouts, Value value) {
        double sum = 0;
        for (Workout workout : workouts) {
            sum += value.of(workout);
        }
        return sum;
    }

    private static double average(List<Workout> workouts, Value value) {
        // Heart rates 120 and 140 give 130; the empty check returns 0 where 0.0 / 0 would give
        // NaN.
        return workouts.isEmpty() ? 0 : sum(workouts, value) / workouts.size();
    }

    public static double getWorkoutsTotalElapsedTime(List<Workout> workouts) {
        return sum(workouts, new Value() {
            public double of(Workout workout) {
                return workout.getmElapsedTime();
            }
        });
    }

    public static double getWorkoutsTotalCalories(List<Workout> workouts) {
        return sum(workouts, new Value() {
            public double of(Workout workout) {
                return workout.getmCalories();
            }
        });
    }

    public static double getWorkoutsTotalDistanceInMiles(List<Workout> workouts) {
        return sum(workouts, new Value() {
            public double of(Workout workout) {
                return Util.getWorkoutDistanceInMiles(workout);
            }
        });
    }

    public static double getWorkoutsTotalDistanceInKilometers(List<Workout> workouts) {
        // Scaling the total gives the same result as scaling each distance, e.g. 2 + 3 miles
        // scaled once.
        return getWorkoutsTotalDistanceInMiles(workouts) * Constants.KILOMETERS_FACTOR;
    }

    public static double getWorkoutsTotalAvgHeartRate(List<Workout> workouts) {
        return average(workouts, new Value() {
            public double of(Workout workout) {
                return workout.getmAvgHeartRate();
            }
        });
    }

    /**
     * This averages each workout's own rate, not total calories over total time: rates 10 and 6
     * give 8 whatever the durations.
     */
    public static double getWorkoutsTotalAvgCalorieBurnRate(List<Workout> workouts) {
        return average(workouts, new Value() {
            public double of(Workout workout) {
                return Util.getAvgCalorieBurnRate(workout);
            }
        });
    }

    public static double getWorkoutsTotalAvgSpeedInMPH(List<Workout> workouts) {
        return average(workouts, new Value() {
            public double of(Workout workout) {
                return Util.getWorkoutSpeedInMiles(workout);
            }
        });
    }

    public static double getWorkoutsTotalAvgSpeedInKPH(List<Workout> workouts) {
        // Averages the per-workout mile speeds, then scales once: 4 and 6 mph average 5 before the
        // factor.
        return getWorkoutsTotalAvgSpeedInMPH(workouts) * Constants.KILOMETERS_FACTOR;
    }

    public static double getWorkoutsBestFitnessScore(List<Workout> workouts) {
        // Starting at 0 means an empty list gives 0 and a score below 0 is never returned.
        double best = 0;
        for (Workout workout : workouts) {
            best = Math.max(best, workout.getmFitnessScore());
        }
        return best;
    }

    public static double getWorkoutsAverageFitnessScore(List<Workout> workouts) {
        return average(workouts, new Value() {
            public double of(Workout workout) {
                return workout.getmFitnessScore();
            }
        });
    }
}
