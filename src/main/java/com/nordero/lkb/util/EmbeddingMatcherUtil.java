/*
 * Ranks document chunks against a question by mixing embedding cosine similarity with Jieba token
 * overlap. For each chunk, parseVector turns the stored JSON vector into numbers and the best
 * cosine score over all question vectors of equal length is kept. The Jaccard score of the chunk
 * text is then computed. Chunks that pass are scored in place, and the highest final scores are
 * returned. One ObjectMapper and one JiebaSegmenter are shared by every call.
 */
package com.nordero.lkb.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huaban.analysis.jieba.JiebaSegmenter;
import com.nordero.lkb.entity.KmFileChunk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * @ClassName EmbeddingMatcherUtil
 * @Description 向量+文本匹配工具类
 */
public class EmbeddingMatcherUtil {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final JiebaSegmenter segmenter = new JiebaSegmenter();

    /**
     * @param chunks             文档块列表（含向量）
     * @param questionVectorList 问题向量
     * @param question           原始问题文本（用于文本匹配）
     * @param size               返回TopN
     * @param threshold          向量阈值
     */
    public static List<KmFileChunk> matchWithVectorAndText(
            List<KmFileChunk> chunks,
            List<List<Double>> questionVectorList,
            String question,
            int size,
            double threshold
    ) {
        List<KmFileChunk> results = new ArrayList<>();
        for (KmFileChunk chunk : chunks) {
            // 1. 向量反序列化
            List<Double> embeddings = parseVector(chunk.getVector());
            // A chunk whose vector fails to parse gets an empty list and is skipped, so it never
            // reaches the text check either.
            if (embeddings == null || embeddings.isEmpty()) continue;

            // 2. 向量相似度（取最大）
            double maxVectorScore = 0.0D;
            for (List<Double> questionVector : questionVectorList) {
                // Question vectors of a different dimension are ignored, and starting from 0.0
                // means a negative cosine score never lowers the kept maximum.
                if (questionVector.size() != embeddings.size()) continue;
                double score = cosineSimilarity(questionVector, embeddings);
                maxVectorScore = Math.max(maxVectorScore, score);
            }

            // 3. 文本相似度（Jaccard）
            String text = chunk.getChunkTxt() != null ? chunk.getChunkTxt() : "";
            double textScore = jaccardSimilarity(question, text);

            // 4. 综合阈值判断
            if (maxVectorScore >= threshold || textScore > 0) {
                // A chunk passes when its vector score reaches the threshold or it shares at least
                // one token with the question, and its scores are written onto the input object
                // itself.
                chunk.setVectorScore(maxVectorScore);
                // Scaling by 10 makes the final score 0.7 × vector + 3 × Jaccard: vector 0.8 and
                // Jaccard 0.1 give 0.56 + 0.3 = 0.86.
                textScore = textScore * 10;
                chunk.setTextScore(textScore);
                chunk.setFinalScore(0.7 * maxVectorScore + 0.3 * textScore); // 加权最终分数
                System.out.println("maxVectorScore: " + maxVectorScore + "textScore: " + textScore);
                results.add(chunk);
            }
        }
        // 5. 按最终分数排序，取TopN
        return results.stream()
                .sorted(Comparator.comparingDouble(KmFileChunk::getFinalScore).reversed())
                .limit(size)
                .collect(Collectors.toList());
    }

    // 反序列化向量
    public static List<Double> parseVector(String vectorStr) {
        // Expects a JSON array of numbers such as [0.1, 0.2]; any IOException yields an empty list
        // instead of propagating.
        try {
            return OBJECT_MAPPER.readValue(vectorStr, new TypeReference<List<Double>>() {
            });
        } catch (IOException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    // 余弦相似度
    private static double cosineSimilarity(List<Double> vec1, List<Double> vec2) {
        if (vec1.size() != vec2.size()) return 0;
        double dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < vec1.size(); i++) {
            dot += vec1.get(i) * vec2.get(i);
            normA += vec1.get(i) * vec1.get(i);
            normB += vec2.get(i) * vec2.get(i);
        }
        // An all-zero vector on either side returns 0 rather than dividing by zero.
        if (normA == 0 || normB == 0) return 0.0D;
        return dot / (Math.sqrt(normA) * Math.sqrt(normB));
    }

    // Jaccard文本相似度
    private static double jaccardSimilarity(String str1, String str2) {
        // 使用结巴分词
        List<String> tokens1 = segmenter.sentenceProcess(str1.replaceAll("\\s+", ""));
        List<String> tokens2 = segmenter.sentenceProcess(str2.replaceAll("\\s+", ""));

        // Whitespace is stripped before segmenting, and the sets drop repeated tokens; {a,b,c}
        // against {b,c,d} gives 2 / 4 = 0.5, and two empty inputs give 0.
        Set<String> set1 = new HashSet<>(tokens1);
        Set<String> set2 = new HashSet<>(tokens2);

        Set<String> intersection = new HashSet<>(set1);
        intersection.retainAll(set2);
        Set<String> union = new HashSet<>(set1);
        union.addAll(set2);

        return union.isEmpty() ? 0.0D : (double) intersection.size() / union.size();
    }

    /**
     * Scores the share of question tokens found among the chunk tokens; a question token that
     * repeats counts each time, so 3 of 4 tokens present gives 0.75.
     */
    private static double textSimilarity(String question, String chunkText) {
        // 使用结巴分词
        List<String> qTokens = segmenter.sentenceProcess(question.replaceAll("\\s+", ""));
        List<String> cTokens = segmenter.sentenceProcess(chunkText.replaceAll("\\s+", ""));

        if (qTokens.isEmpty() || cTokens.isEmpty()) return 0.0D;

        // 计算命中率
        long hitCount = qTokens.stream().filter(cTokens::contains).count();
        return (double) hitCount / qTokens.size();
    }
}
