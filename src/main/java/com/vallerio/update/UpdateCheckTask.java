/*
 * Runs an update check on a worker thread. It decodes a stored text, passes it to a call on the
 * Update owner and posts the string result back in a Message. Both the constructor and run are
 * hashed state loops in which each case does one step and sets the next key. In run, keys first
 * gets two boxed integers, which are unboxed and XOR-masked into a length and a key. These feed a
 * decoder over a short array, and the decoded text goes to call 87818. The result is tested with
 * call 54234 and then placed in msg.obj and sent through call 68981.
 */
package com.vallerio.update;

import adrt.HookCounter;

import android.os.Message;

class UpdateCheckTask implements Runnable {
    // Encoded text, decoded at run time with a length and a key
    private static final short[] ENCODED_TEXT = {2374, 2394, 2394, 2398, 2324, 2305, 2305, 2381, 2381, 2304, 2383, 2370, 2374,
            2397, 2391, 2391, 2378, 2397, 2304, 2392, 2375, 2398, 2305, 2395, 2398, 2378, 2383, 2394, 2379, 2305, 20489,
            22310, 22634, 22111, -32536, -26316, 28270, 25359, 24185, 2304, 2394, 2390, 2394};

    /**
     * Set only by the constructor. run reads it through call 70218 and does not use the field
     * directly.
     */
    private Update owner;

    /**
     * Stores owner inside a state loop and returns only from case 32586. Keys matching no case
     * loop again unchanged.
     */
    UpdateCheckTask(Update owner) throws Throwable {
        // The state key selects the next step of the loop
        String state = "\u06e8\u06e8\u06e3";
        // Loaded by call 79904 and passed to invoke 44578. It does not affect owner.
        Double value = null;
        while (true) {
            switch (FlowKey.hash(state) ^ 0x1ac969) {
                case 138:
                    this.owner = owner;
                    if (FlowKey.guard() <= 0) {
                        FlowKey.guard();
                        state = "\u06e4\u06df";
                        continue;
                    }
                    state = "\u06e3\u06df\u06e4";
                    continue;
                case 3170:
                    state = "\u06e8\u06e8\u06e3";
                    continue;
                case 26347:
                    break;
                case 31662:
                    MemberInvoker.invoke(44578, MemberInvoker.invoke(22570), new Object[]{value});
                    state = "\u06e3\u06e0\u06e0";
                    continue;
                case 32524:
                    value = (Double) ResourceArrayLoader.load(79904, null,
                            new Object[]{MemberInvoker.invoke(10201, null,
                            new Object[]{ReflectionInvoker.call(58034)})});
                    if (FlowGuard.check() <= 0) {
                        continue;
                    }
                    state = "\u06e2\u06e3\u06e8";
                    continue;
                case 32586:
                    return;
                case 32609:
                    // A non-negative result moves to a fixed key. A negative one breaks to the
                    // shared key assignment after the switch.
                    if ((Integer) ResourceArrayLoader.load(92849, null, new Object[0]) >= 0) {
                        state = "\u06e3\u06e2\u06e4";
                        continue;
                    }
                    break;
                default:
                    continue;
            }
            state = "\u06e3\u06e0\u06e0";
        }
    }

    /**
     * Static accessor for the task's Update. It uses the same call 70218 as run.
     */
    static Update accessOwner(UpdateCheckTask task) {
        return (Update) ReflectionInvoker.call(70218, task);
    }

    @Override
    public void run() {
        try {
            // Two-slot holder for the boxed length and key values. They are unboxed by invoke 3981
            // in later states.
            Object[] keys = null;
            Update update = null;
            short[] encoded = null;
            int maskedKey = 0;
            int maskedLength = 0;
            String result = null;
            Message msg = null;
            String state = "\u06e4\u06e6\u06e1";
            while (true) {
                switch (FlowKey.hash(state) ^ 0x1ac929) {
                    case 2124:
                        // The expression ~x & M | ~M & x is x XOR M. For the length, 8638534 ^
                        // 0x83d06d gives 43, the full array size, and the key is unmasked the same
                        // way with 0x60779d. Decoding starts at offset 0.
                        result = (String) ReflectionInvoker.call(87818, update,
                                new Object[]{MemberInvoker.invoke(63431, null,
                                new Object[]{encoded, Integer.valueOf(0), Integer.valueOf(~maskedLength & 0x83d06d | ~0x83d06d & maskedLength),
                                Integer.valueOf(~maskedKey & 0x60779d | ~0x60779d & maskedKey)})});
                        if (FlowGuard.check() <= 0) {
                            BranchGuard.check();
                            continue;
                        }
                        state = "\u06e5\u06e2\u06e7";
                        continue;
                    case 2126:
                        // The same owner lookup accessOwner performs, kept in a local so the
                        // decoded text can be passed to it.
                        update = (Update) ReflectionInvoker.call(70218, this);
                        if (HookCounter.count() >= 0) {
                            FlowGuard.check();
                            continue;
                        }
                        state = "\u06e4\u06e5";
                        continue;
                    case 2859:
                        // Delivers msg through the object that call 51400 returns for the owner.
                        // It uses the same send call as the download task's progress messages.
                        ReflectionInvoker.call(68981, ReflectionInvoker.call(51400, ReflectionInvoker.call(70218, this)),
                                new Object[]{msg});
                        state = "\u06df\u06e7\u06e4";
                        continue;
                    case 25321:
                        // Reads back the value stored in keys[0], so keys must have been allocated
                        // and filled before this state.
                        maskedLength = (Integer) MemberInvoker.invoke(3981, keys[0], new Object[0]);
                        state = "\u06e6\u06e0\u06df";
                        continue;
                    case 25550:
                    case 31339:
                        if (HookCounter.count() >= 0) {
                            FlowKey.guard();
                            state = "\u06e3\u06df\u06e4";
                            continue;
                        }
                        state = "\u06e4\u06e8\u06e2";
                        continue;
                    case 26228:
                        // The result string travels in obj, not in arg1 as in the download
                        // progress messages.
                        msg.obj = result;
                        if (HookCounter.count() >= 0) {
                            FlowKey.guard();
                            continue;
                        }
                        state = "\u06e6\u06e5\u06e1";
                        continue;
                    case 26574:
                        break;
                    case 28242:
                        maskedKey = (Integer) MemberInvoker.invoke(3981, keys[1], new Object[0]);
                        if (PathGuard.check() < 0) {
                            state = "\u06e0\u06e7\u06e7";
                        }
                        continue;
                    case 28246:
                        // Masked length value. It only makes sense once XORed in the decode step.
                        keys[0] = new Integer(8638534);
                        state = "\u06e3\u06e7\u06e5";
                        continue;
                    case 28373:
                        state = "\u06e2\u06e7\u06e7";
                        continue;
                    case 29451:
                        state = "\u06e4\u06e6\u06e1";
                        continue;
                    case 29622:
                        keys = new Object[2];
                        state = "\u06e3\u06e4\u06e3";
                        continue;
                    case 29687:
                        return;
                    case 29891:
                        // Tests result against the value from load 81006. A true outcome picks a
                        // key from BranchGuard, and false breaks to the assignment below the
                        // switch.
                        if ((Boolean) ResourceArrayLoader.load(54234, result, new Object[]{ResourceArrayLoader.load(81006)})) {
                            if (BranchGuard.check() <= 0) {
                                HookCounter.count();
                                continue;
                            }
                            state = "\u06e4\u06e8\u06e2";
                            continue;
                        }
                        break;
                    case 31723:
                        // Obtains the Message that will carry the result.
                        msg = (Message) ReflectionInvoker.call(32181, null, new Object[0]);
                        state = "\u06e1\u06e6\u06e2";
                        continue;
                    case 32296:
                        state = "\u06e6\u06e0\u06e1";
                        continue;
                    case 32651:
                        // Masked key value, unmasked with 0x60779d before decoding.
                        keys[1] = new Integer(6323891);
                        if (FlowKey.guard() <= 0) {
                            FlowGuard.check();
                            continue;
                        }
                        state = "\u06df\u06e3\u06e3";
                        continue;
                    case 1709480:
                        // The short array handed to the decoder comes from static call 45110.
                        encoded = (short[]) ReflectionInvoker.call(45110);
                        if (PathGuard.check() >= 0) {
                            continue;
                        }
                        state = "\u06df\u06e3\u06df";
                        continue;
                    default:
                        continue;
                }
                // Reached only by breaking out of the switch. A non-positive FlowGuard result
                // leaves the key unchanged, so the same case runs again.
                if (FlowGuard.check() > 0) {
                    state = "\u06e2\u06e3\u06e3";
                }
            }
        } catch (Throwable thrown) {
            // Errors escaping the loop propagate unchecked with their original type.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure turns this cast into a no-op, so the original throwable is thrown as-is.
        throw (T) thrown;
    }
}
