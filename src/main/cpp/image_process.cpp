// image_process：绘本页面校正、封面比对和页面识别（ReadBookActivity 与 RecorderActivity 的 JNI）
#include <jni.h>
#include <string>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/features2d.hpp>
#include <opencv2/calib3d.hpp>

namespace {

struct Page {
    std::vector<cv::KeyPoint> keypoints;
    cv::Mat descriptors;
};

std::vector<Page> g_pages;
const int kMinGoodMatches = 50;

cv::Mat toGray(const cv::Mat &src) {
    cv::Mat gray;
    if (src.channels() == 4) {
        cv::cvtColor(src, gray, cv::COLOR_RGBA2GRAY);
    } else if (src.channels() == 3) {
        cv::cvtColor(src, gray, cv::COLOR_BGR2GRAY);
    } else {
        gray = src;
    }
    return gray;
}

Page describe(const cv::Mat &gray) {
    Page page;
    cv::Ptr<cv::ORB> orb = cv::ORB::create(800);
    orb->detectAndCompute(gray, cv::noArray(), page.keypoints, page.descriptors);
    return page;
}

// 比值检验后、又符合同一透视变换的匹配数
int goodMatches(const Page &query, const Page &train) {
    if (query.descriptors.empty() || train.descriptors.rows < 2) {
        return 0;
    }
    cv::BFMatcher matcher(cv::NORM_HAMMING);
    std::vector<std::vector<cv::DMatch>> knn;
    matcher.knnMatch(query.descriptors, train.descriptors, knn, 2);
    std::vector<cv::Point2f> from, to;
    for (const auto &m : knn) {
        if (m.size() == 2 && m[0].distance < 0.75f * m[1].distance) {
            from.push_back(query.keypoints[m[0].queryIdx].pt);
            to.push_back(train.keypoints[m[0].trainIdx].pt);
        }
    }
    if (from.size() < 4) {
        return 0;
    }
    cv::Mat inliers;
    cv::findHomography(from, to, cv::RANSAC, 5.0, inliers);
    return inliers.empty() ? 0 : cv::countNonZero(inliers);
}

std::string toString(JNIEnv *env, jstring str) {
    const char *chars = env->GetStringUTFChars(str, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(str, chars);
    return result;
}

// 找出画面里最大的亮色四边形（书页），透视校正成正面；找不到就原样输出
void imgCorrect(const cv::Mat &input, cv::Mat &output) {
    cv::Mat gray = toGray(input);
    cv::Mat bin;
    cv::GaussianBlur(gray, bin, cv::Size(5, 5), 0);
    cv::threshold(bin, bin, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
    std::vector<std::vector<cv::Point>> contours;
    cv::findContours(bin, contours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_SIMPLE);
    double frameArea = (double) gray.cols * gray.rows;
    std::vector<cv::Point> best;
    double bestArea = 0;
    for (const auto &c : contours) {
        std::vector<cv::Point> quad;
        cv::approxPolyDP(c, quad, 0.02 * cv::arcLength(c, true), true);
        double area = std::fabs(cv::contourArea(quad));
        if (quad.size() == 4 && cv::isContourConvex(quad) && area > bestArea
                && area > 0.2 * frameArea && area < 0.95 * frameArea) {
            best = quad;
            bestArea = area;
        }
    }
    if (best.empty()) {
        gray.copyTo(output);
        return;
    }
    // 顺序：左上、右上、右下、左下
    std::vector<cv::Point2f> src(4);
    int tl = 0, br = 0, tr = 0, bl = 0;
    for (int i = 1; i < 4; i++) {
        if (best[i].x + best[i].y < best[tl].x + best[tl].y) tl = i;
        if (best[i].x + best[i].y > best[br].x + best[br].y) br = i;
        if (best[i].x - best[i].y > best[tr].x - best[tr].y) tr = i;
        if (best[i].x - best[i].y < best[bl].x - best[bl].y) bl = i;
    }
    src[0] = best[tl];
    src[1] = best[tr];
    src[2] = best[br];
    src[3] = best[bl];
    float w = (float) std::max(cv::norm(src[1] - src[0]), cv::norm(src[2] - src[3]));
    float h = (float) std::max(cv::norm(src[3] - src[0]), cv::norm(src[2] - src[1]));
    std::vector<cv::Point2f> dst = {{0, 0}, {w - 1, 0}, {w - 1, h - 1}, {0, h - 1}};
    cv::warpPerspective(gray, output, cv::getPerspectiveTransform(src, dst), cv::Size((int) w, (int) h));
}

// 与上次保存的封面图片是否同一封面
bool matchLastCover(const cv::Mat &input, const std::string &path) {
    cv::Mat last = cv::imread(path, cv::IMREAD_GRAYSCALE);
    cv::Mat gray = toGray(input);
    if (last.empty() || gray.empty()) {
        return false;
    }
    cv::Mat a, b;
    cv::resize(gray, a, cv::Size(64, 64), 0, 0, cv::INTER_AREA);
    cv::resize(last, b, cv::Size(64, 64), 0, 0, cv::INTER_AREA);
    cv::Mat score;
    cv::matchTemplate(a, b, score, cv::TM_CCOEFF_NORMED);
    return score.at<float>(0, 0) > 0.9f;
}

// page_list.json：{"pages": ["page_1.jpg", "page_2.jpg", ...]}，文件与它同目录，第 N 个即 page_N
bool readMats(const std::string &jsonPath) {
    g_pages.clear();
    std::string dir = jsonPath.substr(0, jsonPath.find_last_of('/') + 1);
    try {
        cv::FileStorage fs(jsonPath, cv::FileStorage::READ | cv::FileStorage::FORMAT_JSON);
        if (!fs.isOpened()) {
            return false;
        }
        cv::FileNode pages = fs["pages"];
        for (cv::FileNodeIterator it = pages.begin(); it != pages.end(); ++it) {
            std::string name = (std::string) *it;
            cv::Mat img = cv::imread(dir + name, cv::IMREAD_GRAYSCALE);
            g_pages.push_back(img.empty() ? Page() : describe(img));
        }
    } catch (const cv::Exception &) {
        g_pages.clear();
        return false;
    }
    for (const auto &p : g_pages) {
        if (!p.descriptors.empty()) {
            return true;
        }
    }
    return false;
}

// 画面是第几页（从 1 开始），不是任何一页时为 0
int pageMatch(const cv::Mat &input) {
    if (g_pages.empty()) {
        return 0;
    }
    Page frame = describe(toGray(input));
    int bestIdx = 0, bestCount = kMinGoodMatches - 1;
    for (size_t i = 0; i < g_pages.size(); i++) {
        int count = goodMatches(frame, g_pages[i]);
        if (count > bestCount) {
            bestCount = count;
            bestIdx = (int) i + 1;
        }
    }
    return bestIdx;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_valvanix_myapp_activity_ReadBookActivity_imgCorrect(JNIEnv *, jobject, jlong in, jlong out) {
    imgCorrect(*(cv::Mat *) in, *(cv::Mat *) out);
}

JNIEXPORT jboolean JNICALL Java_com_valvanix_myapp_activity_ReadBookActivity_matchLastCover(JNIEnv *env, jobject, jlong in, jstring path) {
    return matchLastCover(*(cv::Mat *) in, toString(env, path));
}

JNIEXPORT jboolean JNICALL Java_com_valvanix_myapp_activity_ReadBookActivity_readMats(JNIEnv *env, jobject, jstring path) {
    return readMats(toString(env, path));
}

JNIEXPORT jint JNICALL Java_com_valvanix_myapp_activity_ReadBookActivity_pageMatch(JNIEnv *, jobject, jlong in) {
    return pageMatch(*(cv::Mat *) in);
}

JNIEXPORT jboolean JNICALL Java_com_valvanix_myapp_activity_RecorderActivity_matchLastCover(JNIEnv *env, jobject, jlong in, jstring path) {
    return matchLastCover(*(cv::Mat *) in, toString(env, path));
}

JNIEXPORT jboolean JNICALL Java_com_valvanix_myapp_activity_RecorderActivity_readMats(JNIEnv *env, jobject, jstring path) {
    return readMats(toString(env, path));
}

JNIEXPORT jint JNICALL Java_com_valvanix_myapp_activity_RecorderActivity_pageMatch(JNIEnv *, jobject, jlong in) {
    return pageMatch(*(cv::Mat *) in);
}

}
