package app.subset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * فئة مسؤولة عن البحث عن أفضل تركيبة من الوحدات لتحقيق الهدف.
 * تعتمد على مبدأ البرمجة الديناميكية لإيجاد الحد الأدنى من العمليات.
 */
public abstract class SubsetSolver {

    /**
     * دالة لإيجاد الخلطة الأمثل للكميات.
     *
     * @param target      المجموع الكلي (مثلاً 22000).
     * @param targetprice غير مستخدم.
     * @param amounts   قائمة الكميات المتاحة.
     * @return قائمة بالكميات المختارة مرتبة تنازلياً (مثلاً [20000, 1000, 500, 500]).
     */
    public static List<Integer> findOptimalCombination(int target, int targetprice, List<Integer> amounts) {
        // An empty list, an empty amounts list, or a target of zero or less all return an empty
        // list. The caller treats an empty list as "nothing suggested".
        if (amounts == null || amounts.isEmpty() || target <= 0) {
            return new ArrayList<>();
        }

        // Targets under 300000 only accept sums built from at most 6 pieces. If no such sum falls
        // in the table, the result is empty.
        final int MAX_AMOUNTS_LIMIT;
        if (target<300000)
        {
            MAX_AMOUNTS_LIMIT = 6;
        } else {
            MAX_AMOUNTS_LIMIT = Integer.MAX_VALUE;
        }

        // 1. تجهيز القطع (العناصر) وإزالة المكررات والأصفار
        List<Integer> pieces = new ArrayList<>();
        for (int amount : amounts) {
            if (amount > 0 && !pieces.contains(amount)) {
                pieces.add(amount);
            }
        }
        // ترتيب تنازلي
        Collections.sort(pieces, Collections.reverseOrder());

        if (pieces.isEmpty()) return new ArrayList<>();

        // 2. إعداد مصفوفات الـ DP (البرمجة الديناميكية)
        // الفهرس هو المجموع (الوزن الحالي)
        // dp[i] = أقل عدد عناصر لتكوين المجموع i
        // prev[i] = آخر عنصر تمت إضافته لتكوين المجموع i (لإعادة بناء الحل)

        // قد لا تتطابق المجموعات مع المستهدف بدقة 100%،
        // لذلك نبني الجدول إلى مجموع يزيد عن الهدف بهامش معين (Buffer).

        int maxPiece = pieces.get(0);
        // هامش أمان: أكبر قطعة متاحة أو 500 أيهما أكبر
        int margin = Math.max(maxPiece, 500);
        // The table covers sums up to target plus margin. For pieces [1000, 500] and target 1200,
        // the margin is 1000, so buildLimit is 2200. Memory and time grow with buildLimit times
        // the number of pieces.
        int buildLimit = target + margin;

        // مصفوفات لتعقب الحلول
        int[] dp = new int[buildLimit + 1];
        int[] prev = new int[buildLimit + 1];

        // تهيئة القيم (كلها غير ممكنة عدا الأساس)
        for (int i = 0; i <= buildLimit; i++) {
            dp[i] = -1; // -1 يعني "غير ممكن" أو غير محدد الآن
            prev[i] = -1;
        }

        dp[0] = 0; // 0 عنصر لصنع وزن 0

        // بناء الجدول (DP Table)
        for (int currentWeight = 1; currentWeight <= buildLimit; currentWeight++) {
            // Pieces are tried largest first, and only a strictly smaller count replaces the
            // current entry. On ties, prev therefore keeps the largest piece.
            for (int piece : pieces) {
                if (piece <= currentWeight) {
                    int subWeight = currentWeight - piece;
                    // إذا كان بالإمكان صنع الوزن المتبقي (subWeight) بعدد ما
                    if (dp[subWeight] != -1) {
                        int potentialCount = dp[subWeight] + 1;

                        // إذا وجدنا طريقة أقل (أو أول مرة)
                        if (dp[currentWeight] == -1 || potentialCount < dp[currentWeight]) {
                            dp[currentWeight] = potentialCount;
                            prev[currentWeight] = piece; // نسجل آخر قطعة مضافة
                        }
                    }
                }
            }
        }

        // 3. البحث عن أفضل حل نهائي
        int bestWeight = -1;

        // الشرط: البحث عن أي وزن x >= Target.
        // المطابقة التامة تُقيَّم بعدد العمليات فقط، وأي زيادة عن الهدف تأخذ عقوبة ثابتة 1000
        // مضافاً إليها 10 لكل عملية إضافية ومقدار الزيادة.
        int bestScore = Integer.MAX_VALUE;

        for (int w = target; w <= buildLimit; w++) {
            if (dp[w] != -1 && dp[w] <= MAX_AMOUNTS_LIMIT) {
                // An exact match scores its count minus one. Any overshoot scores at least 1000,
                // so an exact match wins unless it needs more than 1001 pieces. Example: for
                // target 1200 with [1000, 500], sum 1500 uses 2 pieces and scores 10 + 1000 + 300
                // = 1310. Sum 2000 scores 1810, so 1500 is chosen.
                int score = dp[w] - 1;
                int deviation = w - target;

                if (deviation != 0) {
                    int baseOperationPenalty = 1000;
                    score = score * 10 + baseOperationPenalty + deviation * 1;
                }

                // Strict comparison keeps the smallest sum among equal scores.
                if (score < bestScore) {
                    bestScore = score;
                    bestWeight = w;
                }
            }
        }

        // 4. إعادة بناء المتسلسلة
        List<Integer> result = new ArrayList<>();
        if (bestWeight != -1) {
            int currentTrace = bestWeight;
            // Every reachable sum above zero has prev set, so the trace ends exactly at 0.
            while (currentTrace > 0) {
                int piece = prev[currentTrace];
                if (piece == -1) break; // لم يتم إيجاد حل كامل تماماً (يجب ألا يحدث إذا كان dp != -1)
                result.add(piece);
                currentTrace -= piece;
            }
        }

        // ترتيب النتيجة من الأكبر للأصغر
        Collections.sort(result, Collections.reverseOrder());
        return result;
    }
}
