package com.renririx.wmf;

// SKELETON
public class ImgWMF
{
}
