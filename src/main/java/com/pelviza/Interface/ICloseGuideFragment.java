/*
 * One callback the guide's host implements to close the guide.
 */
package com.pelviza.Interface;

public interface ICloseGuideFragment {
    void closeGuide();
}
