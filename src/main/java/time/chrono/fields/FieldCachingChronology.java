package time.chrono.fields;

import chrono.a_2;
import chrono.c_2;
import chrono.g_2;
import chrono.h_2;

/**
 * Every accessor returns a value fixed at construction. A subclass picks values through
 * assemble(). The rest come from an optional base or from the FieldLookupChronology defaults.
 */
public abstract class FieldCachingChronology extends FieldLookupChronology {
    /**
     * May be null. With no base nothing is copied and m() returns null.
     */
    public final a_2 base;
    public final Object param;
    /**
     * Caches behind the final getters below. They are set once in this constructor. As transient
     * fields they are left out of default serialization.
     */
    public transient h_2 seconds;
    public transient h_2 millis;
    public transient h_2 minutes;
    public transient h_2 hours;
    public transient h_2 halfdays;
    public transient h_2 days;
    public transient h_2 weeks;
    public transient h_2 weekyears;
    public transient h_2 months;
    public transient h_2 years;
    public transient h_2 eras;
    public transient h_2 centuries;
    public transient c_2 millisOfSecond;
    public transient c_2 millisOfDay;
    public transient c_2 secondOfMinute;
    public transient c_2 secondOfDay;
    public transient c_2 minuteOfHour;
    public transient c_2 minuteOfDay;
    public transient c_2 hourOfDay;
    public transient c_2 clockHourOfDay;
    public transient c_2 hourOfHalfday;
    public transient c_2 clockHourOfHalfday;
    public transient c_2 halfdayOfDay;
    public transient c_2 dayOfWeek;
    public transient c_2 dayOfMonth;
    public transient c_2 dayOfYear;
    public transient c_2 weekOfWeekyear;
    public transient c_2 weekyear;
    public transient c_2 weekyearOfCentury;
    public transient c_2 monthOfYear;
    public transient c_2 year;
    public transient c_2 yearOfEra;
    public transient c_2 yearOfCentury;
    public transient c_2 centuryOfEra;
    public transient c_2 era;

    /**
     * Fills each slot in three layers: a usable value from the base, then whatever assemble()
     * leaves in the slot, then the inherited default for any slot still null. A later layer
     * overrides an earlier one.
     */
    public FieldCachingChronology(final a_2 base, final Object param) {
        this.base = base;
        this.param = param;
        final FieldAssembler fieldAssembler = new FieldAssembler();
        // With a null base, assemble() starts from an all-null assembler.
        if (base != null) {
            // Each slot is seeded from the base accessor that this class overrides to return that
            // slot. For example, base.s() seeds seconds and s() returns seconds. Go by the
            // accessor called, not by the local variable's name. Keep this pairing when editing,
            // or a getter would return another slot's value.
            final h_2 daysDurationField = base.s();
            // A base value is copied only when it is non-null and its j() is true. Otherwise the
            // slot stays null for assemble() or the default to fill.
            if (FieldAssembler.isDurationSupported(daysDurationField)) {
                fieldAssembler.seconds = daysDurationField;
            }
            final h_2 centuryDurationField = base.C();
            if (FieldAssembler.isDurationSupported(centuryDurationField)) {
                fieldAssembler.millis = centuryDurationField;
            }
            final h_2 weekDurationField = base.x();
            if (FieldAssembler.isDurationSupported(weekDurationField)) {
                fieldAssembler.minutes = weekDurationField;
            }
            final h_2 minutesDurationField = base.r();
            if (FieldAssembler.isDurationSupported(minutesDurationField)) {
                fieldAssembler.hours = minutesDurationField;
            }
            final h_2 halfdaysDurationField = base.o();
            if (FieldAssembler.isDurationSupported(halfdaysDurationField)) {
                fieldAssembler.halfdays = halfdaysDurationField;
            }
            final h_2 secondsDurationField = base.i();
            if (FieldAssembler.isDurationSupported(secondsDurationField)) {
                fieldAssembler.days = secondsDurationField;
            }
            final h_2 yearDurationField = base.E();
            if (FieldAssembler.isDurationSupported(yearDurationField)) {
                fieldAssembler.weeks = yearDurationField;
            }
            final h_2 weekyearDurationField = base.H();
            if (FieldAssembler.isDurationSupported(weekyearDurationField)) {
                fieldAssembler.weekyears = weekyearDurationField;
            }
            final h_2 monthsDurationField = base.z();
            if (FieldAssembler.isDurationSupported(monthsDurationField)) {
                fieldAssembler.months = monthsDurationField;
            }
            final h_2 weeksDurationField = base.N();
            if (FieldAssembler.isDurationSupported(weeksDurationField)) {
                fieldAssembler.years = weeksDurationField;
            }
            final h_2 millisDurationField = base.a();
            if (FieldAssembler.isDurationSupported(millisDurationField)) {
                fieldAssembler.eras = millisDurationField;
            }
            final h_2 hoursDurationField = base.k();
            if (FieldAssembler.isDurationSupported(hoursDurationField)) {
                fieldAssembler.centuries = hoursDurationField;
            }
            // The c_2 slots follow the same rule, tested with r() instead of j().
            final c_2 millisOfDayField = base.u();
            if (FieldAssembler.isFieldSupported(millisOfDayField)) {
                fieldAssembler.millisOfSecond = millisOfDayField;
            }
            final c_2 secondOfDayField = base.t();
            if (FieldAssembler.isFieldSupported(secondOfDayField)) {
                fieldAssembler.millisOfDay = secondOfDayField;
            }
            final c_2 yearOfEraField = base.B();
            if (FieldAssembler.isFieldSupported(yearOfEraField)) {
                fieldAssembler.secondOfMinute = yearOfEraField;
            }
            final c_2 eraField = base.A();
            if (FieldAssembler.isFieldSupported(eraField)) {
                fieldAssembler.secondOfDay = eraField;
            }
            final c_2 weekyearOfCenturyField = base.w();
            if (FieldAssembler.isFieldSupported(weekyearOfCenturyField)) {
                fieldAssembler.minuteOfHour = weekyearOfCenturyField;
            }
            final c_2 yearOfCenturyField = base.v();
            if (FieldAssembler.isFieldSupported(yearOfCenturyField)) {
                fieldAssembler.minuteOfDay = yearOfCenturyField;
            }
            final c_2 clockhourOfHalfdayField = base.p();
            if (FieldAssembler.isFieldSupported(clockhourOfHalfdayField)) {
                fieldAssembler.hourOfDay = clockhourOfHalfdayField;
            }
            final c_2 secondOfMinuteField = base.d();
            if (FieldAssembler.isFieldSupported(secondOfMinuteField)) {
                fieldAssembler.clockHourOfDay = secondOfMinuteField;
            }
            final c_2 minuteOfDayField = base.q();
            if (FieldAssembler.isFieldSupported(minuteOfDayField)) {
                fieldAssembler.hourOfHalfday = minuteOfDayField;
            }
            final c_2 minuteOfHourField = base.e();
            if (FieldAssembler.isFieldSupported(minuteOfHourField)) {
                fieldAssembler.clockHourOfHalfday = minuteOfHourField;
            }
            final c_2 clockhourOfDayField = base.n();
            if (FieldAssembler.isFieldSupported(clockhourOfDayField)) {
                fieldAssembler.halfdayOfDay = clockhourOfDayField;
            }
            final c_2 halfdayOfDayField = base.g();
            if (FieldAssembler.isFieldSupported(halfdayOfDayField)) {
                fieldAssembler.dayOfWeek = halfdayOfDayField;
            }
            final c_2 hourOfDayField = base.f();
            if (FieldAssembler.isFieldSupported(hourOfDayField)) {
                fieldAssembler.dayOfMonth = hourOfDayField;
            }
            final c_2 dayOfYearField = base.h();
            if (FieldAssembler.isFieldSupported(dayOfYearField)) {
                fieldAssembler.dayOfYear = dayOfYearField;
            }
            final c_2 centuryOfEraField = base.D();
            if (FieldAssembler.isFieldSupported(centuryOfEraField)) {
                fieldAssembler.weekOfWeekyear = centuryOfEraField;
            }
            final c_2 monthOfYearField = base.F();
            if (FieldAssembler.isFieldSupported(monthOfYearField)) {
                fieldAssembler.weekyear = monthOfYearField;
            }
            final c_2 dayOfMonthField = base.G();
            if (FieldAssembler.isFieldSupported(dayOfMonthField)) {
                fieldAssembler.weekyearOfCentury = dayOfMonthField;
            }
            final c_2 halfdayOfDayDurationField = base.y();
            if (FieldAssembler.isFieldSupported(halfdayOfDayDurationField)) {
                fieldAssembler.monthOfYear = halfdayOfDayDurationField;
            }
            final c_2 weekOfWeekyearField = base.K();
            if (FieldAssembler.isFieldSupported(weekOfWeekyearField)) {
                fieldAssembler.year = weekOfWeekyearField;
            }
            final c_2 dayOfWeekField = base.M();
            if (FieldAssembler.isFieldSupported(dayOfWeekField)) {
                fieldAssembler.yearOfEra = dayOfWeekField;
            }
            final c_2 weekyearField = base.L();
            if (FieldAssembler.isFieldSupported(weekyearField)) {
                fieldAssembler.yearOfCentury = weekyearField;
            }
            final c_2 millisOfSecondField = base.b();
            if (FieldAssembler.isFieldSupported(millisOfSecondField)) {
                fieldAssembler.centuryOfEra = millisOfSecondField;
            }
            final c_2 hourOfHalfdayField = base.j();
            if (FieldAssembler.isFieldSupported(hourOfHalfdayField)) {
                fieldAssembler.era = hourOfHalfdayField;
            }
        }
        // Runs after the base copy, so a subclass sees the base's values and can replace or clear
        // any slot before the defaults apply.
        this.assemble(fieldAssembler);
        // For each slot, a non-null assembler value wins and null falls back to the inherited
        // default.
        if (fieldAssembler.seconds != null) {
            this.seconds = fieldAssembler.seconds;
        }
        else {
            // With nothing from the base or assemble(), this gives o_2.k(i_2.n).
            this.seconds = super.s();
        }
        if (fieldAssembler.millis != null) {
            this.millis = fieldAssembler.millis;
        }
        else {
            this.millis = super.C();
        }
        if (fieldAssembler.minutes != null) {
            this.minutes = fieldAssembler.minutes;
        }
        else {
            this.minutes = super.x();
        }
        if (fieldAssembler.hours != null) {
            this.hours = fieldAssembler.hours;
        }
        else {
            this.hours = super.r();
        }
        if (fieldAssembler.halfdays != null) {
            this.halfdays = fieldAssembler.halfdays;
        }
        else {
            this.halfdays = super.o();
        }
        if (fieldAssembler.days != null) {
            this.days = fieldAssembler.days;
        }
        else {
            this.days = super.i();
        }
        if (fieldAssembler.weeks != null) {
            this.weeks = fieldAssembler.weeks;
        }
        else {
            this.weeks = super.E();
        }
        if (fieldAssembler.weekyears != null) {
            this.weekyears = fieldAssembler.weekyears;
        }
        else {
            this.weekyears = super.H();
        }
        if (fieldAssembler.months != null) {
            this.months = fieldAssembler.months;
        }
        else {
            this.months = super.z();
        }
        if (fieldAssembler.years != null) {
            this.years = fieldAssembler.years;
        }
        else {
            this.years = super.N();
        }
        if (fieldAssembler.eras != null) {
            this.eras = fieldAssembler.eras;
        }
        else {
            this.eras = super.a();
        }
        if (fieldAssembler.centuries != null) {
            this.centuries = fieldAssembler.centuries;
        }
        else {
            this.centuries = super.k();
        }
        // Every duration slot is resolved before any c_2 slot. The inherited c_2 defaults call
        // this.C(), this.r() and similar, and those final getters return the fields set above.
        // Resolving a c_2 slot earlier would hand n_2.w a still-null field.
        if (fieldAssembler.millisOfSecond != null) {
            this.millisOfSecond = fieldAssembler.millisOfSecond;
        }
        else {
            this.millisOfSecond = super.u();
        }
        if (fieldAssembler.millisOfDay != null) {
            this.millisOfDay = fieldAssembler.millisOfDay;
        }
        else {
            this.millisOfDay = super.t();
        }
        if (fieldAssembler.secondOfMinute != null) {
            this.secondOfMinute = fieldAssembler.secondOfMinute;
        }
        else {
            this.secondOfMinute = super.B();
        }
        if (fieldAssembler.secondOfDay != null) {
            this.secondOfDay = fieldAssembler.secondOfDay;
        }
        else {
            // Example: with no base value and nothing from assemble(), secondOfDay becomes
            // n_2.w(d_2.v, this.C()), and this.C() already returns the millis slot resolved at 464
            // or 467.
            this.secondOfDay = super.A();
        }
        if (fieldAssembler.minuteOfHour != null) {
            this.minuteOfHour = fieldAssembler.minuteOfHour;
        }
        else {
            this.minuteOfHour = super.w();
        }
        if (fieldAssembler.minuteOfDay != null) {
            this.minuteOfDay = fieldAssembler.minuteOfDay;
        }
        else {
            this.minuteOfDay = super.v();
        }
        if (fieldAssembler.hourOfDay != null) {
            this.hourOfDay = fieldAssembler.hourOfDay;
        }
        else {
            this.hourOfDay = super.p();
        }
        if (fieldAssembler.clockHourOfDay != null) {
            this.clockHourOfDay = fieldAssembler.clockHourOfDay;
        }
        else {
            this.clockHourOfDay = super.d();
        }
        if (fieldAssembler.hourOfHalfday != null) {
            this.hourOfHalfday = fieldAssembler.hourOfHalfday;
        }
        else {
            this.hourOfHalfday = super.q();
        }
        if (fieldAssembler.clockHourOfHalfday != null) {
            this.clockHourOfHalfday = fieldAssembler.clockHourOfHalfday;
        }
        else {
            this.clockHourOfHalfday = super.e();
        }
        if (fieldAssembler.halfdayOfDay != null) {
            this.halfdayOfDay = fieldAssembler.halfdayOfDay;
        }
        else {
            this.halfdayOfDay = super.n();
        }
        if (fieldAssembler.dayOfWeek != null) {
            this.dayOfWeek = fieldAssembler.dayOfWeek;
        }
        else {
            this.dayOfWeek = super.g();
        }
        if (fieldAssembler.dayOfMonth != null) {
            this.dayOfMonth = fieldAssembler.dayOfMonth;
        }
        else {
            this.dayOfMonth = super.f();
        }
        if (fieldAssembler.dayOfYear != null) {
            this.dayOfYear = fieldAssembler.dayOfYear;
        }
        else {
            this.dayOfYear = super.h();
        }
        if (fieldAssembler.weekOfWeekyear != null) {
            this.weekOfWeekyear = fieldAssembler.weekOfWeekyear;
        }
        else {
            this.weekOfWeekyear = super.D();
        }
        if (fieldAssembler.weekyear != null) {
            this.weekyear = fieldAssembler.weekyear;
        }
        else {
            this.weekyear = super.F();
        }
        if (fieldAssembler.weekyearOfCentury != null) {
            this.weekyearOfCentury = fieldAssembler.weekyearOfCentury;
        }
        else {
            this.weekyearOfCentury = super.G();
        }
        if (fieldAssembler.monthOfYear != null) {
            this.monthOfYear = fieldAssembler.monthOfYear;
        }
        else {
            this.monthOfYear = super.y();
        }
        if (fieldAssembler.year != null) {
            this.year = fieldAssembler.year;
        }
        else {
            this.year = super.K();
        }
        if (fieldAssembler.yearOfEra != null) {
            this.yearOfEra = fieldAssembler.yearOfEra;
        }
        else {
            this.yearOfEra = super.M();
        }
        if (fieldAssembler.yearOfCentury != null) {
            this.yearOfCentury = fieldAssembler.yearOfCentury;
        }
        else {
            this.yearOfCentury = super.L();
        }
        if (fieldAssembler.centuryOfEra != null) {
            this.centuryOfEra = fieldAssembler.centuryOfEra;
        }
        else {
            this.centuryOfEra = super.b();
        }
        if (fieldAssembler.era != null) {
            this.era = fieldAssembler.era;
        }
        else {
            this.era = super.j();
        }
        if (base != null) {
            if (this.hourOfDay == base.p() && this.minuteOfHour == base
                    .w() && this.secondOfMinute == base.B()) {
                base.u();
            }
            base.t();
            if (this.year == base.K() && this.monthOfYear == base
                    .y()) {
                base.f();
            }
        }
    }

    /**
     * Called once from this constructor. base and param are already set, but a subclass's own
     * field initialisers have not run yet. Null slots left here get the defaults.
     */
    public abstract void assemble(final FieldAssembler p0);

    @Override
    public g_2 m() {
        if (this.base != null) {
            return this.base.m();
        }
        return null;
    }

    @Override
    public final h_2 a() {
        return this.eras;
    }

    @Override
    public final h_2 i() {
        return this.days;
    }

    @Override
    public final h_2 r() {
        return this.hours;
    }

    @Override
    public final h_2 k() {
        return this.centuries;
    }

    @Override
    public final h_2 o() {
        return this.halfdays;
    }

    @Override
    public final h_2 s() {
        return this.seconds;
    }

    @Override
    public final h_2 N() {
        return this.years;
    }

    @Override
    public final h_2 x() {
        return this.minutes;
    }

    @Override
    public final h_2 z() {
        return this.months;
    }

    @Override
    public final h_2 E() {
        return this.weeks;
    }

    @Override
    public final h_2 H() {
        return this.weekyears;
    }

    @Override
    public final h_2 C() {
        return this.millis;
    }

    @Override
    public final c_2 b() {
        return this.centuryOfEra;
    }

    @Override
    public final c_2 u() {
        return this.millisOfSecond;
    }

    @Override
    public final c_2 d() {
        return this.clockHourOfDay;
    }

    @Override
    public final c_2 t() {
        return this.millisOfDay;
    }

    @Override
    public final c_2 e() {
        return this.clockHourOfHalfday;
    }

    @Override
    public final c_2 q() {
        return this.hourOfHalfday;
    }

    @Override
    public final c_2 f() {
        return this.dayOfMonth;
    }

    @Override
    public final c_2 n() {
        return this.halfdayOfDay;
    }

    @Override
    public final c_2 j() {
        return this.era;
    }

    @Override
    public final c_2 p() {
        return this.hourOfDay;
    }

    @Override
    public final c_2 g() {
        return this.dayOfWeek;
    }

    @Override
    public final c_2 M() {
        return this.yearOfEra;
    }

    @Override
    public final c_2 G() {
        return this.weekyearOfCentury;
    }

    @Override
    public final c_2 h() {
        return this.dayOfYear;
    }

    @Override
    public final c_2 K() {
        return this.year;
    }

    @Override
    public final c_2 L() {
        return this.yearOfCentury;
    }

    @Override
    public final c_2 w() {
        return this.minuteOfHour;
    }

    @Override
    public final c_2 F() {
        return this.weekyear;
    }

    @Override
    public final c_2 y() {
        return this.monthOfYear;
    }

    @Override
    public final c_2 v() {
        return this.minuteOfDay;
    }

    @Override
    public final c_2 B() {
        return this.secondOfMinute;
    }

    @Override
    public final c_2 D() {
        return this.weekOfWeekyear;
    }

    @Override
    public final c_2 A() {
        return this.secondOfDay;
    }

    /**
     * Scratch holder for one constructor run. Slots start null, may be seeded from the base, and
     * may be edited by assemble(). A slot still null afterwards means "use the default".
     */
    public static final class FieldAssembler {
        public h_2 seconds;
        public h_2 millis;
        public h_2 minutes;
        public h_2 hours;
        public h_2 halfdays;
        public h_2 days;
        public h_2 weeks;
        public h_2 weekyears;
        public h_2 months;
        public h_2 years;
        public h_2 eras;
        public h_2 centuries;
        public c_2 millisOfSecond;
        public c_2 millisOfDay;
        public c_2 secondOfMinute;
        public c_2 secondOfDay;
        public c_2 minuteOfHour;
        public c_2 minuteOfDay;
        public c_2 hourOfDay;
        public c_2 clockHourOfDay;
        public c_2 hourOfHalfday;
        public c_2 clockHourOfHalfday;
        public c_2 halfdayOfDay;
        public c_2 dayOfWeek;
        public c_2 dayOfMonth;
        public c_2 dayOfYear;
        public c_2 weekOfWeekyear;
        public c_2 weekyear;
        public c_2 weekyearOfCentury;
        public c_2 monthOfYear;
        public c_2 year;
        public c_2 yearOfEra;
        public c_2 yearOfCentury;
        public c_2 centuryOfEra;
        public c_2 era;

        /**
         * True only for a non-null field whose r() is true, so null is never copied.
         */
        public static boolean isFieldSupported(final c_2 field) {
            return field != null && field.r();
        }

        /**
         * The same check for h_2 values, using j().
         */
        public static boolean isDurationSupported(final h_2 field) {
            return field != null && field.j();
        }
    }
}
